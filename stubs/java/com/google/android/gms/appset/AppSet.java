// Stand-in for Google Play services' AppSet, which no registry here serves: the app set id is a
// random UUID made once per app install and kept in the app's preferences.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {

    private AppSet() {
    }

    public static AppSetIdClient getClient(final Context context) {
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                SharedPreferences prefs = context.getSharedPreferences("gms_appset", Context.MODE_PRIVATE);
                String id = prefs.getString("asid", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("asid", id).commit();
                }
                // The Task comes back already complete, read on the calling thread, while the real
                // client answers asynchronously.
                return Tasks.forResult(new AppSetIdInfo(id));
            }
        };
    }
}
