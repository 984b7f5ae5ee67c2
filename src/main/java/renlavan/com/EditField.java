/*
 * Text input field that differs from EditText only by taking a random view id when it is built.
 */
package renlavan.com;

import android.content.Context;
import android.widget.EditText;

import java.util.Random;

public final class EditField extends EditText {
    public EditField(Context context) {
        super(context);

        super.setId(new Random().nextInt());
    }
}
