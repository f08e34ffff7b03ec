/*
 * Maps a "status" XML element through Simple XML annotations: the step attribute must be present,
 * while percent and info may be missing. The constructors carry matching @Attribute annotations so
 * Simple can build the object through them. As a Parcelable it carries only step.
 */
package net.bravonex.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "status")
public class StatusModel implements Parcelable{

    @Attribute(name = "step", required = true)
    private String step;

    @Attribute(name = "percent", required = false)
    private String percent;

    @Attribute(name="info", required = false)
    private String info;

    public String getStep() {return step;}
    public String getPercent() {return percent;}
    public String getInfo() {return info;}
    public void setStep(String step) {this.step = step;}
    public void setPercent(String percent) {this.percent = percent;}
    public void setInfo(String info) {this.info = info;}

    /**
     * Used when the XML provides only the step attribute.
     */
    public StatusModel(@Attribute(name = "step") String step){
        this.step = step;
    }

    public StatusModel(@Attribute(name = "step") String step, @Attribute(name = "percent") String percent,
                        @Attribute(name = "info") String info) {
        this.step = step;
        this.percent = percent;
        this.info = info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only step is written, so percent and info are null on an instance rebuilt from a Parcel.
        dest.writeString(this.step);
    }

    /**
     * Must read exactly what writeToParcel writes, here the single step string.
     */
    protected StatusModel(Parcel in) {
        this.step = in.readString();
    }

    public static final Parcelable.Creator<StatusModel> CREATOR = new Parcelable.Creator<StatusModel>() {
        @Override
        public StatusModel createFromParcel(Parcel in) {
            return new StatusModel(in);
        }

        @Override
        public StatusModel[] newArray(int size) {
            return new StatusModel[size];
        }
    };
}
