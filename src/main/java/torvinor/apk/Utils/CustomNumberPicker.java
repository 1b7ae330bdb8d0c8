package torvinor.apk.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The number wheel of the picker_* layouts, which name it by class. The pages only call
 * NumberPicker's own methods on it, so it adds nothing to NumberPicker.
 */
public class CustomNumberPicker extends NumberPicker {

    /**
     * This is the only constructor: the one layout inflation calls. Creating the picker in code
     * also needs an AttributeSet argument.
     */
    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
