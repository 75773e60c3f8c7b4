/*
 * Lets one synchronous reply string cross a process boundary as a Parcelable, written by
 * writeToParcel and rebuilt through the Creator held in CREATOR.
 */
package gr.fentano.paymentconnector.entity

import android.os.Parcel
import android.os.Parcelable

data class ControllerSyncResponse (val response: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(response)
    }

    class Creator : Parcelable.Creator<ControllerSyncResponse> {
        override fun createFromParcel(parcel: Parcel): ControllerSyncResponse {
            // A null string in the parcel throws here. PaymentControllerClient builds its own
            // empty-string instance when it has no controller.
            return ControllerSyncResponse(parcel.readString()!!)
        }
        override fun newArray(size: Int): Array<ControllerSyncResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ControllerSyncResponse> = Creator()
    }
}
