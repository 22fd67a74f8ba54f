/*
 * Supplies fallback values for the configuration fetcher: three default store products, the app
 * identifier and a Facebook data map. getDefaultsInAppPackages builds fresh objects on every call,
 * so callers may change the returned list without affecting later calls.
 */
package com.nortedex.running.helpers;

import com.nortedex.configurationfetcher.ConfigurationFetcherDefaultsDelegate;
import com.nortedex.configurationfetcher.InAppProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class  ConfigurationFetcherDefaults implements ConfigurationFetcherDefaultsDelegate {

    @Override
    public ArrayList<InAppProduct> getDefaultsInAppPackages() {
        ArrayList<InAppProduct> packages = new ArrayList<>();
        InAppProduct product;

        // Monthly subscription, 30 days; the yearly one below uses 365 days.
        product = new InAppProduct();
        product.productId = "1m.sub.run.10";
        product.productType = "subs";
        product.days = 30;
        packages.add(product);

        product = new InAppProduct();
        product.productId = "1y.sub.run.20";
        product.productType = "subs";
        product.days = 365;
        packages.add(product);

        // The one-off "inapp" purchase never sets days, so that field keeps whatever InAppProduct
        // starts it with.
        product = new InAppProduct();
        product.productId = "lt.running.30";
        product.productType = "inapp";
        packages.add(product);

        return packages;
    }

    @Override
    public String getAppID() {
        return "Running";
    }

    @Override
    public Map<String, String> getDefaultFacebookAppData() {
        // The map is keyed by the literal strings appIdKey and WebPageSuffix, which readers of the
        // map must use exactly.
        Map<String, String> data = new HashMap<>();
        data.put("appIdKey", "https://www.facebook.com/example.apps");
        data.put("WebPageSuffix", "example.apps");
        return data;
    }
}
