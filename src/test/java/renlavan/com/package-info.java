// The map is drawn with Robolectric's native graphics, so frames hold real pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package renlavan.com;

import org.robolectric.annotation.GraphicsMode;
