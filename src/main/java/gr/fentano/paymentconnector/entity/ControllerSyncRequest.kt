/*
 * Lets one request string cross a process boundary as a Parcelable, writing it in writeToParcel
 * and rebuilding it through the Creator held in CREATOR.
 */
package gr.fentano.paymentconnector.entity

import android.os.Parcel
import android.os.Parcelable

data class ControllerSyncRequest (val request: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(request)
    }

    class Creator : Parcelable.Creator<ControllerSyncRequest> {
        override fun createFromParcel(parcel: Parcel): ControllerSyncRequest {
            return ControllerSyncRequest(parcel.readString()!!)
        }
        override fun newArray(size: Int): Array<ControllerSyncRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ControllerSyncRequest> = Creator()
    }

}
