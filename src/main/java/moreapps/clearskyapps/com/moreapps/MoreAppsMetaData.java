/*
 * Plain holder for a version number, a broadcast message counter and a last update date, with no
 * logic; until the setters run these are 0, 0 and null.
 */
package moreapps.clearskyapps.com.moreapps;

import java.util.Date;

public class MoreAppsMetaData {

	private float version;
	private int broadcastMessageCounter;
	private Date lastUpdateDate;
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public float getVersion() {
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public int getBroadcastMessageCounter() {
		return broadcastMessageCounter;
	}

	public void setBroadcastMessageCounter(int broadcastMessageCounter) {
		this.broadcastMessageCounter = broadcastMessageCounter;
	}

}
