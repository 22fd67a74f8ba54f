package com.nortedex.running.helpers;

/**
 * The app's logging: the maker's shared Log (i(message), i(tag, message)).
 */
public class Log extends com.nortedex.sharedutils.Log {
}
