// Stand-in for NeptuneLite's loader helpers that DALProxyClient calls: there is no service app
// nor DAL dex here, so the check answers a plain provider and the load gives the terminal stand-in.
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.StandInTerminal;
import com.pax.neptunelite.serviceinterface.NeptuneLiteProvider;

public class Utils {
    public static NeptuneLiteProvider checkNeptuneLiteService(Context context) {
        return new NeptuneLiteProvider();
    }

    public static void validateCopiedFiles(Context context, NeptuneLiteProvider provider) {
    }

    public static IDAL loadDalDex(Context context) {
        return new StandInTerminal();
    }
}
