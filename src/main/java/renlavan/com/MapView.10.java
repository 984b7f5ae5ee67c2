package renlavan.com;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public final class MapView extends View {

	private String infoText;
    boolean hasTarget;
    public int keyCode;
	public boolean enabled2;
	public MapData mapData;
	public Context context;

	@Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	    enabled2 = true;
            // With a target held, or for confirm keys, nothing is stored.
            if (hasTarget || keyCode == KeyEvent.KEYCODE_ENTER ||
									keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			} else {
				this.keyCode = keyCode;
				infoText = "";
				if (this.keyCode  == KeyEvent.KEYCODE_ENTER) {
					this.keyCode  = KeyEvent.KEYCODE_DPAD_CENTER;
				}
				handleKeyPress();
    	    }
    	// Returning false leaves the key unconsumed, so Android still passes it to default
    	// handling.
    	return false;
    }
}
