package ru.ixsarix.weartracker.common

import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma

import org.json.JSONObject

class BaseStation() {
    var updated: Long = 0
    var isRegistered: Boolean = false; private set
    var type: String? = null; private set // LTE, GSM etc
    var cid: Int = 0; private set // cell id, CID
    var lac: Int = 0; private set // location area code, TAC for LTE
    var mccString: String? = null
    var mcc: Int = 0; private set // string to int
    var mncString: String? = null; private set
    var mnc: Int = 0; private set // string to int

    var absRfCn: Int = 0; private set // ARFCN

    var bsicPscPci: Int = 0; private set // BSIC, P-SC (WCDMA) or PCI (LTE)

    var lon: Double = 0.0; private set // longitude
    var lat: Double = 0.0; private set // latitude

    // 0..99 or UNKNOWN
    var asuLevel: Int = 0; private set
    // 0...4
    var signalLevel: Int = 0; private set
    // dBm
    var dbm: Int = 0; private set

    constructor(cellInfo: CellInfo) : this() {
        updated = System.currentTimeMillis()
        isRegistered = cellInfo.isRegistered
        type = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (cellInfo is CellInfoTdscdma) {
                type = "TDSCDMA"
                val cid = cellInfo.cellIdentity
                this.cid = cid.cid
                this.lac = cid.lac
                this.mccString = cid.mccString
                this.mcc = cid.mccString?.toIntOrNull() ?: 0
                this.mncString = cid.mncString
                this.mnc = cid.mncString?.toIntOrNull() ?: 0
                this.asuLevel = cellInfo.cellSignalStrength.asuLevel
                this.signalLevel = cellInfo.cellSignalStrength.level
                this.dbm = cellInfo.cellSignalStrength.dbm
            }
            else if (cellInfo is CellInfoNr) { // 29+
                type = "NR"
                val cid = cellInfo.cellIdentity as CellIdentityNr
                this.mccString = cid.mccString
                this.mcc = cid.mccString?.toIntOrNull() ?: 0
                this.mncString = cid.mncString
                this.mnc = cid.mncString?.toIntOrNull() ?: 0
                this.asuLevel = cellInfo.cellSignalStrength.asuLevel
                this.signalLevel = cellInfo.cellSignalStrength.level
                this.dbm = cellInfo.cellSignalStrength.dbm
            }
        }
        if (type.isNullOrEmpty()) {
            if (cellInfo is CellInfoCdma) {
                type = "CDMA"
                val cid = cellInfo.cellIdentity
                this.cid = cid.basestationId  // cid = base station id, lac = network id, mcc/mnc = system id
                this.lac = cid.networkId
                this.mcc = cid.systemId
                this.mccString = this.mcc.toString()
                this.mnc = cid.systemId
                this.mncString = this.mnc.toString()
                this.asuLevel = cellInfo.cellSignalStrength.asuLevel
                this.signalLevel = cellInfo.cellSignalStrength.level
                this.dbm = cellInfo.cellSignalStrength.dbm
            }
            else if (cellInfo is CellInfoWcdma) {
                type = "WCDMA"
                val cid = cellInfo.cellIdentity
                this.cid = cid.cid
                this.lac = cid.lac
                this.mccString = cid.mccString
                this.mcc = cid.mccString?.toIntOrNull() ?: 0
                this.mncString = cid.mncString
                this.mnc = cid.mncString?.toIntOrNull() ?: 0
                this.bsicPscPci = cid.psc
                this.asuLevel = cellInfo.cellSignalStrength.asuLevel
                this.signalLevel = cellInfo.cellSignalStrength.level
                this.dbm = cellInfo.cellSignalStrength.dbm
            }
            else if (cellInfo is CellInfoLte) {
                type = "LTE"
                val cid = cellInfo.cellIdentity
                this.cid = cid.ci
                this.mccString = cid.mccString
                this.mcc = cid.mccString?.toIntOrNull() ?: 0
                this.mncString = cid.mncString
                this.mnc = cid.mncString?.toIntOrNull() ?: 0
                this.lac = cid.tac
                this.bsicPscPci = cid.pci
                this.asuLevel = cellInfo.cellSignalStrength.asuLevel
                this.signalLevel = cellInfo.cellSignalStrength.level
                this.dbm = cellInfo.cellSignalStrength.dbm
            }
            else if (cellInfo is CellInfoGsm) {
                type = "GSM"
                val cid = cellInfo.cellIdentity
                this.cid = cid.cid
                this.lac = cid.lac
                this.mccString = cid.mccString
                this.mcc = cid.mccString?.toIntOrNull() ?: 0
                this.mncString = cid.mncString
                this.mnc = cid.mncString?.toIntOrNull() ?: 0
                this.asuLevel = cellInfo.cellSignalStrength.asuLevel
                this.signalLevel = cellInfo.cellSignalStrength.level
                this.dbm = cellInfo.cellSignalStrength.dbm
            }
            else {
                throw Exception("unknown CellInfo type [${cellInfo::class.java.name}]")
            }
        }
    }

    constructor(json: JSONObject) : this() {
        type = json.optString("type")
        isRegistered = json.optBoolean("reg")
        mccString = json.optString("mcc")
        mcc = mccString?.toIntOrNull() ?: 0
        mncString = json.optString("mnc")
        mnc = mncString?.toIntOrNull() ?: 0
        lac = json.optInt("lac", 0)
        cid = json.optInt("cid", 0)
        asuLevel = json.optInt("asuLevel", 0)
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("type", type)
        json.put("reg", isRegistered)
        json.put("mcc", mccString)
        json.put("mnc", mncString)
        json.put("lac", lac)
        json.put("cid", cid)
        json.put("asuLevel", asuLevel)

        return json
    }

    override fun toString(): String {
        return "BaseStation{" +
                "type='" + type + '\'' +
                ", reg=" + isRegistered +
                ", mcc=" + mccString +
                ", mnc=" + mncString +
                ", lac=" + lac +
                ", cid=" + cid +
                ", arfcn=" + absRfCn +
                ", bsic_psc_pci=" + bsicPscPci +
                ", lon=" + lon +
                ", lat=" + lat +
                ", asuLevel=" + asuLevel +
                ", signalLevel=" + signalLevel +
                ", dbm=" + dbm +
                '}'
    }

    fun toShortString(): String {
        return "${type},${mccString},${mncString},${lac},${cid},${asuLevel};"
    }

    fun toFloatArray(): List<Float> {
        return listOf(mcc.toFloat(), mnc.toFloat(), lac.toFloat(), cid.toFloat(), asuLevel.toFloat())
    }
}
