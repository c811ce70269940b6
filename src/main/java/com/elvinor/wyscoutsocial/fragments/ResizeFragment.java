/*
 * Base fragment that gives subclasses a float TypeConverter for animated properties. The converter
 * turns 1440 and -1440 into plus or minus the current screen width and leaves other values
 * unchanged.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.TypeConverter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

import com.elvinor.wyscoutsocial.utils.AppUtils;

public class ResizeFragment extends Fragment {

    /**
     * Usable only on API 21 and up, where TypeConverter and PropertyValuesHolder.setConverter
     * exist.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected class ResizeConverter extends TypeConverter<Float, Float> {

        public ResizeConverter() {
            super(Float.class, Float.class);
        }

        @Override
        public Float convert(Float value) {
            return convertDimension(value);
        }


        // Maps the placeholder offsets +/-1440 to the actual screen width
        public Float convertDimension(Float value){
            // As an inner class, the converter calls getActivity() on the enclosing fragment,
            // which must still be attached when the animation runs.
            float newDimension = value;
            if (value == 1440){
                newDimension = AppUtils.getScreenWidth(getActivity());
            }
            else if(value == -1440){
                newDimension = -1 * AppUtils.getScreenWidth(getActivity());
            }
            return newDimension;
        }
    }

}
