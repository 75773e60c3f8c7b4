/*
 * Lets one response string cross a process boundary as a Parcelable. writeToParcel stores only
 * that string, and the nested Creator, published through the static CREATOR field, reads it back
 * in the same order.
 */
package gr.fentano.paymentconnector.entity

import android.os.Parcel
import android.os.Parcelable

data class ControllerASyncResponse(val response: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(response)
    }

    class Creator : Parcelable.Creator<ControllerASyncResponse> {
        override fun createFromParcel(parcel: Parcel): ControllerASyncResponse {
            // The read is forced non-null, so a parcel holding a null string throws instead of
            // yielding a response.
            return ControllerASyncResponse(parcel.readString()!!)
        }
        override fun newArray(size: Int): Array<ControllerASyncResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ControllerASyncResponse> = Creator()
    }
}
