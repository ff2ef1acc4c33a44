/*
 * Opens the system settings page for a requested keep-alive item, such as battery exemption, exact
 * alarms, overlay, notifications or a vendor autostart manager. open builds an ordered list of
 * tagged candidate intents for the item. It always appends the app-details page last, starts the
 * first candidate that launches and returns that candidate's tag. For autostart,
 * autostartCandidates picks one manufacturer branch and lists that vendor's screens, so on an
 * unmatched brand only the details page remains. Nothing is cached, and each call rebuilds the
 * list.
 */
package com.evvano.keepalive

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object VendorSettings {

    /**
     * Builds an explicit intent for one vendor activity without checking that the package or class
     * exists, so open relies on startActivity throwing to move on to the next candidate.
     */
    private fun componentIntent(pkg: String, cls: String): Intent =
        Intent().setComponent(ComponentName(pkg, cls))

    /** 各品牌"自启动管理"页候选（按机型尽力；全不命中走 details） */
    private fun autostartCandidates(ctx: Context): List<Intent> {
        // Manufacturer and brand are joined and lowercased so either one can match. For example,
        // "OPPO" + "OnePlus" gives "oppo oneplus", which takes the oneplus branch because when
        // stops at the first match.
        val brand = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        val myPkg = ctx.packageName
        val out = ArrayList<Intent>()
        // An unmatched brand adds nothing and returns an empty list. Within a branch, the order of
        // the adds is the order in which open tries them.
        when {
            brand.contains("huawei") || brand.contains("honor") -> {
                out.add(componentIntent("com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                out.add(componentIntent("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                out.add(componentIntent("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"))
                out.add(componentIntent("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"))
            }
            brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") -> {
                out.add(componentIntent("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                // This screen alone is given the app's package name and label as extras, and the
                // label is empty when it cannot be read.
                out.add(componentIntent("com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", myPkg).putExtra("package_label", appLabel(ctx)))
            }
            brand.contains("oneplus") -> {
                out.add(componentIntent("com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))
                out.add(componentIntent("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"))
            }
            brand.contains("oppo") || brand.contains("realme") -> {
                out.add(componentIntent("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                out.add(componentIntent("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"))
                out.add(componentIntent("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"))
                out.add(componentIntent("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"))
            }
            brand.contains("vivo") || brand.contains("iqoo") -> {
                out.add(componentIntent("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
                out.add(componentIntent("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"))
                out.add(componentIntent("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"))
            }
            brand.contains("meizu") -> {
                out.add(componentIntent("com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity"))
                // This is an implicit action intent rather than a component, so open starts it
                // only if resolveActivity finds a handler.
                out.add(Intent("com.meizu.safe.security.SHOW_APPSEC")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("packageName", myPkg))
            }
            brand.contains("samsung") -> {
                out.add(componentIntent("com.samsung.android.sm_cn",
                    "com.samsung.android.sm.ui.ram.AutoRunActivity"))
                out.add(componentIntent("com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"))
                out.add(componentIntent("com.samsung.android.sm",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"))
            }
            brand.contains("letv") || brand.contains("leeco") -> {
                out.add(componentIntent("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity"))
            }
            brand.contains("smartisan") -> {
                out.add(componentIntent("com.smartisanos.security",
                    "com.smartisanos.security.invokeHistory.InvokeHistoryActivity"))
            }
        }
        return out
    }

    /**
     * Returns an empty label if the package manager lookup throws, so building the candidate list
     * never fails on the label.
     */
    private fun appLabel(ctx: Context): String = try {
        ctx.packageManager.getApplicationLabel(ctx.applicationInfo).toString()
    } catch (_: Exception) { "" }

    /**
     * Generic app-details page for this package, used as the final fallback for every item.
     */
    private fun details(ctx: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

    /**
     * 逐一尝试该项的候选意图（最后兜底应用详情页 details），返回成功打开的那个意图的标识，
     * 全部失败则 null。
     */
    fun open(ctx: Context, item: String): String? {
        val pkg = ctx.packageName
        // Each pair is (tag, intent), and the tag is what open returns, so a "battery" request may
        // report "batteryList" when only the whitelist screen opens. exactAlarm below API 31,
        // notification below API 26 and unknown items add no specific candidates, which leaves
        // only details. Example: autostart on a Xiaomi device gives two autostart entries plus
        // details, three tries in all.
        val cands: List<Pair<String, Intent>> = when (item) {
            "battery" -> listOf(
                "battery" to Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$pkg")),
                "batteryList" to Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            )
            "batteryList" -> listOf("batteryList" to Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            "exactAlarm" -> if (Build.VERSION.SDK_INT >= 31)
                listOf("exactAlarm" to Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$pkg")))
                else emptyList()
            "overlay" -> listOf("overlay" to Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$pkg")))
            "notification" -> if (Build.VERSION.SDK_INT >= 26)
                listOf("notification" to Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg))
                else emptyList()
            "autostart" -> autostartCandidates(ctx).map { "autostart" to it }
            else -> emptyList()
        } + listOf("details" to details(ctx))
        for ((tag, intent) in cands) {
            try {
                // Starting an activity from a context that is not an Activity requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Explicit intents are started even when resolution finds nothing. If the
                // component is absent, startActivity throws and the catch moves on to the next
                // candidate.
                if (intent.resolveActivity(ctx.packageManager) != null || intent.component != null) {
                    ctx.startActivity(intent); return tag
                }
            } catch (_: Exception) { /* 试下一个 */ }
        }
        // Reached only when every candidate, details included, failed to resolve or threw.
        return null
    }
}
