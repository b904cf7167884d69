/*
 * Lifecycle callbacks a manager hands to RequestFragment; extending Parcelable lets the callback
 * object be stored in the fragment's argument Bundle.
 */
package com.belnoro.chat.imageloadtask;

import android.os.Parcel;
import android.os.Parcelable;

public interface Life extends Parcelable {
    void pause();

    void resume();

    void destroyView();

    public static final Creator<Life> CREATOR = new Creator() {
        public Life createFromParcel(Parcel parcel) {
            return null;
        }

        public Life[] newArray(int i) {
            return new Life[0];
        }
    };
}
