/*
 * Produces a persistent device identifier and reads hardware details such as MAC address, model
 * and maker. getUdid returns the cached udid field, or the MMKV value under KEY_UDID, or makes a
 * new one through generateId. generateId hashes the Android ID in buildId, and saveId stores the
 * result in both the field and MMKV. MAC lookup tries the wlan0 interface, then the interface that
 * owns the first IPv4 non-loopback address, then WifiManager. Each of these reports
 * 02:00:00:00:00:00 when it finds nothing.
 */
package app.activity.stack

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresPermission
import app.util.getMmkvString
import app.util.isNotEmptyOrNull
import app.util.setMmkv
import com.qc.piano.hzqj.app.MyApplication
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.UUID

object DeviceId {

    const val KEY_UDID = "KEY_UDID"
    /**
     * Volatile so that the unlocked first read in getUdid sees a value written by another thread
     * under the lock.
     */
    @Volatile
    var udid: String? = null

    /**
     * Returns the first address on an interface that is up, skipping loopback and any address
     * whose text contains a colon; it returns null if nothing matches or enumeration throws
     * SocketException.
     */
    private fun findLocalAddress(): InetAddress? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                if (ni.isUp.not()) continue
                val addresses = ni.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address.isLoopbackAddress) continue
                    // don't support ipv6
                    if (address.hostAddress.contains(":")) continue
                    return address
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    private fun macFromInetAddress(): String {
        return try {
            val byAddress = findLocalAddress()?.let {
                NetworkInterface.getByInetAddress(it)
            }
            val hardwareAddress = byAddress?.hardwareAddress
            // A missing or empty hardware address maps to the same fallback string that isValidMac
            // rejects by default.
            if (hardwareAddress == null || hardwareAddress.isEmpty()) "02:00:00:00:00:00"
            else {
                hardwareAddress.joinToString(separator = ":") { byte ->
                    String.format("%02x", byte)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "02:00:00:00:00:00"
        }
    }

    /**
     * An empty id gives a random UUID, so it changes on every call; a non-empty id gives a
     * name-based UUID from its UTF-8 bytes, so it is stable. With hyphens stripped, prefix "" plus
     * suffix "2" yields 33 characters.
     */
    private fun buildId(prefix: String, id: String): String = if (id.isEmpty())
        prefix + UUID.randomUUID().toString().replace("-", "") else prefix + UUID.nameUUIDFromBytes(
        id.toByteArray(
            Charsets.UTF_8
        )
    ).toString().replace("-", "")


    /**
     * The suffix records the source: "2" means the value was hashed from a real Android ID, while
     * "9" means a random UUID, used both when the ID is empty and when reading it throws.
     */
    private fun generateId(prefix: String): String {
        return try {
            val id = androidId()
            if (id.isNotEmpty()) {
                saveId("${prefix}2", id)
            } else {
                saveId("${prefix}9", id)
            }
        } catch (e: Exception) {
            saveId("${prefix}9", "")
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun wifiMac(): String {
        return try {
            val app = MyApplication.CONTEXT
            val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val info = wifiManager?.connectionInfo
            info?.macAddress ?: "02:00:00:00:00:00"
        } catch (e: Exception) {
            e.printStackTrace()
            "02:00:00:00:00:00"
        }
    }

    /**
     * Scans every interface for one named wlan0, ignoring case, and formats its bytes as lowercase
     * colon-separated hex.
     */
    private fun wlanMac(): String {
        return try {
            val all = NetworkInterface.getNetworkInterfaces()
            while (all.hasMoreElements()) {
                val nif = all.nextElement() ?: continue
                if (nif.name.equals("wlan0", ignoreCase = true)) {
                    val hardwareAddress = nif.hardwareAddress
                    if (hardwareAddress != null && hardwareAddress.isNotEmpty()) {
                        return hardwareAddress.joinToString(":") { byte ->
                            String.format("%02x", byte)
                        }
                    }
                }
            }
            "02:00:00:00:00:00"
        } catch (e: Exception) {
            e.printStackTrace()
            "02:00:00:00:00:00"
        }
    }

    /**
     * Each generated id overwrites both the in-memory cache and the MMKV copy.
     */
    private fun saveId(prefix: String, id: String): String {
        udid = buildId(prefix, id)
        setMmkv(KEY_UDID, udid!!)
        return udid!!
    }


    fun modelName(): String {
        return Build.MODEL?.trim()?.let {
            // The pattern matches any whitespace run, so "Pixel 7 Pro" becomes "Pixel7Pro"; a null
            // MODEL gives "".
            it.replace("\\s*".toRegex(), "")
        } ?: ""
    }

    fun manufacturer(): String = Build.MANUFACTURER

    /**
     * Non-empty excepts replace the default check entirely, so the fallback string counts as valid
     * unless it is among them.
     */
    private fun isValidMac(mac: String, vararg excepts: String?): Boolean {
        return if (excepts.isNotEmpty()) {
            !excepts.contains(mac)
        } else {
            mac != "02:00:00:00:00:00"
        }
    }

    @RequiresPermission(allOf = ["android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET"])
    fun macAddressExcept(vararg excepts: String?): String {
        // wlan
        var mac = wlanMac()
        // The sources are tried in a fixed order, and the first one that passes isValidMac wins;
        // an empty string means all three failed.
        if (isValidMac(mac, *excepts)) return mac
        //from address
        mac = macFromInetAddress()
        if (isValidMac(mac, *excepts)) return mac
        // wifi
        mac = wifiMac()
        if (isValidMac(mac, *excepts)) return mac

        return ""
    }

    @SuppressLint("HardwareIds")
    fun androidId(): String {
        val androidId = Settings.Secure.getString(
            MyApplication.CONTEXT.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // This single value is treated the same as a missing ID, so generateId falls back to a
        // random UUID.
        return if ("9774d56d682e549c" == androidId) {
            ""
        } else androidId ?: ""
    }

    @RequiresPermission(
        allOf = ["android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET", "android.permission.CHANGE_WIFI_STATE"]
    )
    fun macAddress(): String {
        return macAddressExcept()
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getUdid(prefix: String, refresh: Boolean): String {
        // With refresh false the cache is skipped and a fresh id is generated and saved every
        // time.
        if (refresh.not()) return generateId(prefix)
        // Double-checked locking: the field is read again inside the lock, so only one thread
        // loads from MMKV or generates a new id.
        return udid ?: synchronized(this) {
            udid ?: getMmkvString(KEY_UDID).let {
                if (isNotEmptyOrNull(it)) {
                    udid = it
                    udid!!
                } else generateId(prefix)
            }
        }
    }

    /**
     * 设备id
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getDeviceId(): String = getUdid("", true)

}
