package com.hp.android.printservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;
import android.text.TextUtils;

/** @more
 * <p>
 * A class that represents a manual printer. It contains all the
 * fields which are used by a manual printer
 *
 */
public class FuncManualPrinter implements Parcelable {


    // name of the current network
    public String currentNetwork = "";

    // stores the username
    public String userName = "";

    // stores the bonjour domain name
    public String bonjourDomainName = "";

    // stores the hostname of the printer
    public String hostname = "";

    // the IP Address of the manual printer
    public String address = "";

    // the printer's model
    public String model = "";

    // flag which indicates if printer is supported
    public boolean isSupported = false;

    // the printer ID of this manual printer
    public PrinterId printerID = null;

    /**
     * Copies each field by reference, so the copy shares the same PrinterId object as the source.
     */
    public FuncManualPrinter(FuncManualPrinter source) {
        this.currentNetwork = source.currentNetwork;
        this.userName = source.userName;
        this.bonjourDomainName = source.bonjourDomainName;
        this.hostname = source.hostname;
        this.address = source.address;
        this.model = source.model;
        this.isSupported = source.isSupported;
        this.printerID = source.printerID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the FuncManualPrinter to a parcel. The string fields and the supported
     * flag are written as Strings, followed by the printer ID. @see #FuncManualPrinter(Parcel)
     *
     * @param out   The parcel to write the FuncManualPrinter to.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(currentNetwork);
        out.writeString(userName);
        out.writeString(bonjourDomainName);
        out.writeString(hostname);
        out.writeString(address);
        out.writeString(model);
        // The flag is written as the text "true" or "false". The parcel constructor turns it back
        // with Boolean.valueOf, so both sides must stay in step.
        out.writeString(String.valueOf(isSupported));
        out.writeParcelable(printerID, flags);
    }

    /** @more
     * <p>
     * Create a new FuncManualPrinter instance with the specified network name
     *
     * @param currentNetwork The name of the connected network
     */
    public FuncManualPrinter(String currentNetwork) {
        // Every other field keeps its default: empty strings, false and a null printer ID.
        this.currentNetwork = currentNetwork;
    }

    /**
     * @see #FuncManualPrinter(Parcel)
     */
    public static final Parcelable.Creator<FuncManualPrinter> CREATOR =
            new Parcelable.Creator<FuncManualPrinter>() {
                /**
                 * Make a FuncManualPrinter from the parcel.
                 *
                 * @param in The parcel
                 * @return The FuncManualPrinter read from the parcel
                 */
                public FuncManualPrinter createFromParcel(Parcel in) {
                    return new FuncManualPrinter(in);
                }

                /**
                 * Create a new array of the FuncManualPrinter.
                 *
                 * @param size The suggested size of the array. Can be ignored.
                 * @return The new array.
                 */
                public FuncManualPrinter[] newArray(int size) {
                    return new FuncManualPrinter[size];
                }
            };

    /**
     * Create a new FuncManualPrinter from a parcel. Refer to #writeToParcel
     * to see how a FuncManualPrinter is stored in a parcel
     *
     * @param in The parcel we are reading from
     */
    private FuncManualPrinter(Parcel in) {
        // Fields must be read in exactly the order writeToParcel wrote them. Reordering either
        // side shifts every later value into the wrong field.
        currentNetwork = in.readString();
        userName = in.readString();
        bonjourDomainName = in.readString();
        hostname = in.readString();
        address = in.readString();
        model = in.readString();
        // Boolean.valueOf gives true only for "true", ignoring case. Anything else, including
        // null, reads as false.
        isSupported = Boolean.valueOf(in.readString());
        // Passing null as the class loader uses the default loader to rebuild the PrinterId. The
        // ID may come back null if none was written.
        printerID = in.readParcelable(null);
    }

    /**
     * @override
     * <p>
     * Return true if the passed object is considered equal to this printer
     * <p>
     * We consider two FuncManualPrinter equal if of the same type and member fields
     * match each other
     *
     * @param object The object that we are comparing ourselves with
     * @return true if the two objects are equal. false otherwise
     */
    @Override
    public boolean equals(Object object) {

        // Equality compares only the six string fields. isSupported and printerID are ignored, so
        // printers differing only in those compare equal.
        boolean isEqual = false;

        if ((object != null) && (object instanceof FuncManualPrinter)) {
            if (object == this) {
                isEqual = true;
            } else {
                FuncManualPrinter temp = (FuncManualPrinter) object;
                // TextUtils.equals counts two null strings as equal. That matters after
                // unparceling, when written nulls come back as null.
                if (TextUtils.equals(this.currentNetwork, temp.currentNetwork)
                        && TextUtils.equals(this.userName, temp.userName)
                        && TextUtils.equals(this.bonjourDomainName, temp.bonjourDomainName)
                        && TextUtils.equals(this.hostname, temp.hostname)
                        && TextUtils.equals(this.address, temp.address)
                        && TextUtils.equals(this.model, temp.model)) {
                    isEqual = true;
                }
            }
        }

        return isEqual;
    }
}
