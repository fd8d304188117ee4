/*
 * Lazily loads and caches one device access layer (IDAL) for the process through a singleton. Each
 * getDal call checks the provider service. Only the first successful call validates the copied
 * files and loads the dex; later calls return the cached object.
 */
package com.pax.neptunelite.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.neptunelite.serviceinterface.NeptuneLiteProvider;

public class DALProxyClient {
    private IDAL dal = null;
    private static DALProxyClient instance = null;

    private DALProxyClient() {
    }

    public static DALProxyClient getInstance() {
        if (instance == null) {
            instance = new DALProxyClient();
        }

        return instance;
    }

    @SuppressLint("NewApi")
    public IDAL getDal(Context context) throws Exception {
        // This runs before the cache check, so if the check throws, getDal fails even when a DAL
        // is already cached.
        NeptuneLiteProvider neptuneLiteProvider = Utils
                .checkNeptuneLiteService(context);
        if (dal != null) {
            return dal;
        }
        Utils.validateCopiedFiles(context, neptuneLiteProvider);
        dal = Utils.loadDalDex(context);
        return dal;
    }

}
