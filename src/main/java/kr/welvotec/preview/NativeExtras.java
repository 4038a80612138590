/*
 * Drives the alert settings UI. An info dialog leads either to a two-item choice of daily and
 * weekly alerts or to a test notification, and both paths pass a notification-permission gate
 * before NativeAlerts is configured or tested. The permission answer arrives later through the
 * activity, so the requested action and choices are parked in the shared preferences.
 * onPermissionsResult picks them up, and the activity must forward its permission callbacks to it.
 * Any outcome where notifications still cannot be shown ends in a dialog that opens the system
 * notification settings.
 */
package kr.welvotec.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Alert settings dialogs and the notification permission flow. */
final class NativeExtras {
    /**
     * Request code that onPermissionsResult uses to ignore the results of other requests.
     */
    private static final int PERMISSION_REQUEST = 104;
    private final Activity activity;
    /**
     * Application context for preferences and NativeAlerts calls; the activity is used only for
     * dialogs, toasts and permission requests.
     */
    private final Context app;

    NativeExtras(Activity activity) {
        this.activity = activity;
        this.app = activity.getApplicationContext();
    }

    void showAlerts() {
        new AlertDialog.Builder(activity)
                .setTitle("내 알림")
                .setMessage("매일 오전 9시 이후 오늘의 운세와 행운의 숫자를 알려드려요. " +
                        "당첨 알림은 추첨 전에 저장한 번호의 등수와 실제 세전 당첨금이 확인되면 보내요. " +
                        "한국 시간 기준이며 휴대폰의 절전 상태에 따라 늦어질 수 있어요.")
                .setPositiveButton("받을 알림 선택", (d, w) -> chooseAlerts())
                .setNeutralButton("테스트 알림", (d, w) -> testWin())
                .setNegativeButton("닫기", null).show();
    }

    private void chooseAlerts() {
        SharedPreferences prefs = NativeAlerts.preferences(app);
        // Initial checks come from the stored switches. The listener updates this array in place,
        // and the save button reads it.
        boolean[] checked = new boolean[]{
                prefs.getBoolean("daily", false), prefs.getBoolean("weekly", false)};
        new AlertDialog.Builder(activity)
                .setTitle("받을 알림 선택")
                .setMultiChoiceItems(new String[]{"오늘의 운세와 행운의 숫자", "저장 번호 당첨 결과"}, checked,
                        (d, which, on) -> checked[which] = on)
                .setPositiveButton("저장", (d, w) -> withPermission("save", checked[0], checked[1]))
                .setNegativeButton("취소", null).show();
    }

    void testWin() {
        withPermission("test", false, false);
    }

    private void withPermission(String action, boolean daily, boolean weekly) {
        // No prompt when the user turns all alerts off.
        if ((daily || weekly || action.equals("test")) && Build.VERSION.SDK_INT >= 33 &&
                activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The action and choices are kept in preferences rather than in fields, so they are
            // still available if this object is recreated before the result arrives.
            NativeAlerts.preferences(app).edit()
                    .putString("pending", action)
                    .putBoolean("wantDaily", daily)
                    .putBoolean("wantWeekly", weekly).apply();
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQUEST);
            return;
        }
        finishChoice(action, daily, weekly);
    }

    void onPermissionsResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST) return;
        SharedPreferences prefs = NativeAlerts.preferences(app);
        String pending = prefs.getString("pending", "");
        boolean daily = prefs.getBoolean("wantDaily", false);
        boolean weekly = prefs.getBoolean("wantWeekly", false);
        // The keys are cleared before acting, so a second result for the same request finds no
        // pending action and does nothing.
        prefs.edit().remove("pending").remove("wantDaily").remove("wantWeekly").apply();
        if (pending.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            showSystemSettings();
        } else {
            finishChoice(pending, daily, weekly);
        }
    }

    private void finishChoice(String action, boolean daily, boolean weekly) {
        if (action.equals("test")) {
            if (NativeAlerts.test(app)) Toast.makeText(activity,
                    "테스트 당첨 알림을 보냈어요.", Toast.LENGTH_SHORT).show();
            else showSystemSettings();
            return;
        }
        // configure returns false when the job could not be scheduled, although the switches are
        // already saved at that point.
        if (!NativeAlerts.configure(app, daily, weekly)) {
            new AlertDialog.Builder(activity)
                    .setTitle("알림을 예약하지 못했어요")
                    .setMessage("휴대폰의 백그라운드 실행 설정을 확인하고 다시 시도해 주세요.")
                    .setPositiveButton("닫기", null).show();
            return;
        }
        // Scheduling succeeded but an enabled channel is blocked, so the user is sent to settings
        // rather than told the change worked.
        if ((daily && !NativeAlerts.canNotify(app, NativeAlerts.FORTUNE)) ||
                (weekly && !NativeAlerts.canNotify(app, NativeAlerts.WINS))) {
            showSystemSettings();
            return;
        }
        Toast.makeText(activity, "알림 설정을 저장했어요.", Toast.LENGTH_SHORT).show();
    }

    private void showSystemSettings() {
        new AlertDialog.Builder(activity)
                .setTitle("이 앱의 알림이 꺼져 있어요")
                .setMessage("당첨 알림과 오늘의 운세를 받으려면 휴대폰 설정에서 원하는 알림을 허용해 주세요.")
                .setNegativeButton("닫기", null)
                .setPositiveButton("알림 설정 열기", (d, w) -> {
                    // The per-app notification screen exists from API 26; earlier versions fall
                    // back to the app details screen.
                    Intent intent = Build.VERSION.SDK_INT >= 26
                            ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, app.getPackageName())
                            : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", app.getPackageName(), null));
                    try { activity.startActivity(intent); }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity,
                                "휴대폰 설정에서 앱 알림을 확인해 주세요.", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }
}
