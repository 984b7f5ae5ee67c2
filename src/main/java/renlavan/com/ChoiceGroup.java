/*
 * Radio group whose buttons are added in order with addRadioButton. RadioGroup keeps them mutually
 * exclusive, and each button's view id is its zero-based position, so a checked id equals that
 * index.
 */
package renlavan.com;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Random;

public final class ChoiceGroup extends RadioGroup {
    private int nextId;
    private Context context;

    public ChoiceGroup(Context context) {
        super(context);

        this.context = context;
        this.nextId = 0;

        super.setId(new Random().nextInt());
    }

    public final int addRadioButton(String caption) {
        RadioButton radioButton = new RadioButton(this.context);
        radioButton.setText(caption);
        radioButton.setId(this.nextId);

        super.addView(radioButton);
        this.nextId += 1;
        // Always returns 0, whatever the button count.
        return 0;
    }
}
