/*
 * Holds a failed sign-up response, a message plus a SignUpStateModel, and flattens both into a
 * Parcel so it can be passed between Android components.
 */
package net.bravonex.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SignUpBadResponseModel implements Parcelable {

    private String message;
    private SignUpStateModel modelState;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SignUpStateModel getModelState() {
        return modelState;
    }

    public void setModelState(SignUpStateModel modelState) {
        this.modelState = modelState;
    }

    /**
     * Returns the same static CREATOR instance that Android uses.
     */
    public static Parcelable.Creator<SignUpBadResponseModel> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(message);
        // writeParcelable requires SignUpStateModel to be Parcelable; the flags are passed on
        // unchanged.
        out.writeParcelable(modelState, flags);
    }

    public static final Parcelable.Creator<SignUpBadResponseModel> CREATOR = new Parcelable.Creator<SignUpBadResponseModel>(){
        @Override
        public SignUpBadResponseModel createFromParcel(Parcel in) {
            return new SignUpBadResponseModel(in);
        }

        @Override
        public SignUpBadResponseModel[] newArray(int size) {
            return new SignUpBadResponseModel[size];
        }
    };

    /**
     * Private, so instances are rebuilt from a Parcel only through CREATOR. Fields are read in the
     * order they are written, and the SignUpStateModel class loader lets the nested object's class
     * be found.
     */
    private SignUpBadResponseModel(Parcel in){
        this.message = in.readString();
        this.modelState = in.readParcelable(SignUpStateModel.class.getClassLoader());
    }
}
