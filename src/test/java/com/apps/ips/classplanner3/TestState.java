package com.apps.ips.classplanner3;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/** Static state outlives a test in one JVM: each test starts from an empty database, signed out, unpaid. */
final class TestState {
    private TestState() {
    }

    static void reset() {
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
        GlobalVar.names.clear();
        GlobalVar.labels.clear();
        GlobalVar.sharedConfig = null;
        GlobalVar.enabled = false;
        GlobalVar.ready = false;
        GlobalVar.count = 0;
        Arrays.fill(GlobalVar.intSlots, 0);
        // FileProvider keeps the roots of the first application it served; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
