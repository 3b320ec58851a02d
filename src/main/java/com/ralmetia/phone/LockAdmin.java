/*
 * Registers a device admin whose static helpers turn the screen off on demand. confirmEnable shows
 * an explanatory dialog and, on confirmation, opens the system prompt built by enableIntent.
 * active reports whether the admin is granted, lock calls lockNow, and remove withdraws the grant.
 * Every helper identifies the admin through the same component built by cn. lock needs the admin
 * to be active, since lockNow throws a SecurityException otherwise.
 */
package com.ralmetia.phone;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Instant screen lock via a Device Admin. */
public class LockAdmin extends DeviceAdminReceiver {

    public static ComponentName cn(Context ctx) {
        return new ComponentName(ctx, LockAdmin.class);
    }

    /**
     * Any exception, including a missing service, is reported as not active.
     */
    public static boolean active(Context ctx) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm.isAdminActive(cn(ctx));
        } catch (Exception e) { return false; }
    }

    /**
     * The explanation extra is shown by the system prompt next to the admin request.
     */
    public static Intent enableIntent(Context ctx) {
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn(ctx))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "מאפשר לאפליקציה לכבות את המסך בזמן שיחה בלחיצת כפתור. "
                        + "ההרשאה מאפשרת רק נעילת מסך — לא מחיקת נתונים ולא שינוי סיסמה.");
    }

    /** Explains the permission and how to revoke it before opening the system's prompt. */
    public static void confirmEnable(Context ctx) {
        // The enable intent is started only from the confirm callback, so the text about revoking
        // is always shown first.
        Ui.confirm(ctx, "שימו לב: לפני הסרת האפליקציה (התקנה מחדש או מחיקה) חובה קודם "
                + "לכבות את ההרשאה הזו, אחרת המערכת לא תאפשר להסיר את האפליקציה.\n\n"
                + "איך מכבים: נכנסים להגדרות של האפליקציה ← \"כיבוי מסך בשיחה\" "
                + "← לחיצה עליו ואישור ביטול ההרשאה. אפשר גם דרך "
                + "הגדרות המכשיר ← אבטחה ← אפליקציות מנהל מכשיר ← שיחות ← ביטול הפעלה.\n\n"
                + "ההרשאה מאפשרת רק נעילת מסך (בלי מחיקת נתונים ובלי שינוי סיסמה).\n\n"
                + "להמשיך להפעלה?", () -> {
            // If the prompt cannot be opened, the user gets a toast instead of a crash.
            try { ctx.startActivity(enableIntent(ctx)); }
            catch (Exception e) { Ui.toast(ctx, "לא ניתן לפתוח את מסך ההרשאה"); }
        });
    }

    /** Turns the screen off now. */
    public static void lock(Context ctx) {
        ((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
    }

    /** Removes the device admin. */
    public static void remove(Context ctx) {
        // Failures are swallowed, so the caller gets no signal that removal did not happen.
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.removeActiveAdmin(cn(ctx));
        } catch (Exception ignored) {}
    }
}
