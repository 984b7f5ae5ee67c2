/*
 * Slider for a level from 0 to 11 that starts at the given level and gets a random view id.
 */
package renlavan.com;

import android.content.Context;
import android.widget.SeekBar;

import java.util.Random;

public final class LevelSeekBar extends SeekBar {
    public LevelSeekBar(Context context, int level) {
        super(context);

        super.setId(new Random().nextInt());
        super.setMax(11);
        super.setProgress(level);
    }
}
