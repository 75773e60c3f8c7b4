/*
 * Lets a Bitmap and its JSON print-properties string cross a process boundary as a Parcelable.
 * writeToParcel stores the bitmap first and then the string, and the Creator in CREATOR reads them
 * back in that same order.
 */
package gr.fentano.paymentconnector.entity.print.requests

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class PrintRequest (val bitmap: Bitmap, val printProperties: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(bitmap, flags)
        out.writeString(printProperties)
    }

    class Creator : Parcelable.Creator<PrintRequest> {
        override fun createFromParcel(parcel: Parcel): PrintRequest {
            // The reads must follow the write order, bitmap then string. Passing this class's
            // loader lets readParcelable resolve the Bitmap class, and both values are forced
            // non-null.
            return PrintRequest(parcel.readParcelable(PrintRequest::class.java.classLoader)!!, parcel.readString()!!)
        }
        override fun newArray(size: Int): Array<PrintRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PrintRequest> = Creator()
    }
}
