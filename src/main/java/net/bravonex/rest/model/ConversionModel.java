/*
 * Holds the "statusurl" and "error" JSON fields of a conversion response, mapped by Gson, and can
 * be passed between Android components as a Parcelable.
 */
package net.bravonex.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ConversionModel implements Parcelable {

    @SerializedName("statusurl")
    private String statusUrl;

    @SerializedName("error")
    private String error;

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written to the Parcel.
        return 0;
    }

    /**
     * Reads in the same order that writeToParcel writes, statusUrl then error; changing one order
     * without the other swaps the two values.
     */
    protected ConversionModel(Parcel in) {
        statusUrl = in.readString();
        error = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(statusUrl);
        out.writeString(error);
    }

    /**
     * Android calls this creator to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ConversionModel> CREATOR = new Parcelable.Creator<ConversionModel>() {
        @Override
        public ConversionModel createFromParcel(Parcel in) {
            return new ConversionModel(in);
        }

        @Override
        public ConversionModel[] newArray(int size) {
            return new ConversionModel[size];
        }
    };
}
