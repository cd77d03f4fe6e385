/*
 * Wraps Android's BlockedNumberContract provider to list, add, remove and check blocked numbers.
 * Each management call first asks available(), which needs the default SMS app or the dialer role
 * plus Android's consent that this user may block numbers. A failed check, or a SecurityException
 * from the provider, surfaces as the checked Unavailable exception. BlockList supplies the text
 * rules: stored() normalizes what is inserted, same() matches rows to delete and numbers()
 * deduplicates listed rows. isBlocked, used on incoming messages, never throws and answers false
 * on blank input or any runtime error.
 */
package cloud.ixvoro.mobile.sms;

import android.app.role.RoleManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.BlockedNumberContract;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;

/** Android's own block list, available only to the phone's SMS or phone app. */
final class NumberBlocking {
    private NumberBlocking() {
    }

    /** Ask Android, not only the phone's role, whether this user can manage the list. */
    static boolean available(Context context) {
        // The user check runs only after a role check passes, and any runtime error from either
        // lookup counts as unavailable.
        try {
            return (SmsStore.isDefault(context) || isDialer(context))
                    && BlockedNumberContract.canCurrentUserBlockNumbers(context);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** List Android-canonicalized numbers; throw when not appointed or refused. */
    static List<String> list(Context context) throws Unavailable {
        if (!available(context)) {
            throw new Unavailable();
        }
        // Each row holds the original number at index 0 and the E.164 form at index 1, the order
        // BlockList.numbers reads. Ordering by id keeps the list in insertion order.
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                new String[] {BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                        BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER},
                null, null,
                BlockedNumberContract.BlockedNumbers.COLUMN_ID)) {
            // A null cursor leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                rows.add(new String[] {cursor.getString(0), cursor.getString(1)});
            }
        } catch (SecurityException e) {
            throw new Unavailable();
        }
        return BlockList.numbers(rows);
    }

    /** Add a visible number to Android's list; throw when not appointed or refused. */
    static void block(Context context, String number) throws Unavailable {
        if (!available(context)) {
            throw new Unavailable();
        }
        // For example "+1 (555) 010-2000" is stored as "+15550102000", while text that is not only
        // digits and phone punctuation is kept as typed.
        String stored = BlockList.stored(number);
        try {
            // An already blocked number returns early, so no duplicate row is inserted.
            if (BlockedNumberContract.isBlocked(context, stored)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, stored);
            context.getContentResolver().insert(
                    BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
        } catch (SecurityException e) {
            throw new Unavailable();
        }
    }

    /** Remove a visible number from Android's list; throw when not appointed or refused. */
    static void unblock(Context context, String number) throws Unavailable {
        if (!available(context)) {
            throw new Unavailable();
        }
        try {
            // The row scan after Android's unblock also deletes rows whose original or E.164
            // spelling BlockList.same matches. For example "555-0100" and "(555) 0100" both reduce
            // to "5550100".
            BlockedNumberContract.unblock(context, number);
            List<Long> stale = new ArrayList<>();
            try (Cursor rows = context.getContentResolver().query(
                    BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                    new String[] {BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                            BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                            BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER}, null, null, null)) {
                while (rows != null && rows.moveToNext()) {
                    if (BlockList.same(rows.getString(1), number)
                            || BlockList.same(rows.getString(2), number)) {
                        stale.add(rows.getLong(0));
                    }
                }
            }
            // Deletes run only after the try block has closed the cursor.
            for (long id : stale) {
                context.getContentResolver().delete(ContentUris.withAppendedId(
                        BlockedNumberContract.BlockedNumbers.CONTENT_URI, id), null, null);
            }
        } catch (SecurityException e) {
            throw new Unavailable();
        }
    }

    /** Raised when the app holds neither role or the user cannot manage blocks. */
    static final class Unavailable extends Exception {
        Unavailable() {
            super("Not the phone's SMS or phone app");
        }
    }

    /** Return whether an incoming line is on the user's block list. */
    static boolean isBlocked(Context context, String number) {
        // A null or blank sender answers false without querying the provider.
        if (number == null || number.trim().isEmpty()) {
            return false;
        }
        try {
            // Any runtime failure, including a refused permission, counts as not blocked, so the
            // incoming message is still handled.
            return BlockedNumberContract.isBlocked(context, number);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Android can grant block management through either appointed role. */
    private static boolean isDialer(Context context) {
        // From Q on, RoleManager decides when it offers the dialer role. Otherwise the package
        // name is compared with TelecomManager's default dialer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roles = context.getSystemService(RoleManager.class);
            if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                return roles.isRoleHeld(RoleManager.ROLE_DIALER);
            }
        }
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        return telecom != null && context.getPackageName().equals(telecom.getDefaultDialerPackage());
    }
}
