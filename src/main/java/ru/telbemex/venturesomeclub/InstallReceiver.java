package ru.telbemex.venturesomeclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;

/**
 * Copies each parameter of the install referrer query into the "vsca_config" preferences, where
 * auth.login reads the utm ones. A name that is already stored is overwritten.
 */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            UrlQuerySanitizer uqs = new UrlQuerySanitizer();
            // Parameter names not registered with the sanitizer would otherwise be dropped.
            uqs.setAllowUnregisteredParamaters(true);
            uqs.parseQuery(extras.getString("referrer"));
            SharedPreferences sp = context.getSharedPreferences("vsca_config", 0);
            SharedPreferences.Editor spe = sp.edit();
            for (UrlQuerySanitizer.ParameterValuePair pvp : uqs.getParameterList()) {
                spe.putString(pvp.mParameter, pvp.mValue);
            }
            spe.commit();
        } catch (Exception e) {

        }
    }
}
