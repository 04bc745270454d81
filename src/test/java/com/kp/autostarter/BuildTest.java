/*
 * Robolectric tests, with native graphics, that the packaged resources, the bundled font and the
 * bundled catalog are what the app code expects.
 */
package com.kp.autostarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyIdInRJavaNamesItsPackagedResource() throws Exception {
        int checked = 0;
        // Each nested R class is walked by reflection, and each id must resolve back to its own
        // package, type and field name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals("com.kp.autostarter:" + type.getSimpleName() + "/" + field.getName(),
                        context.getResources().getResourceName(id));
                checked++;
            }
        }
        // The total is fixed, so adding or removing a resource means changing this count.
        assertEquals(26, checked);
        assertEquals("KwickPOS", context.getString(R.string.app_name));
        // The wallpaper and the screensaver decode it.
        assertEquals(320, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.screensaver_background).getWidth());
    }

    @Test
    public void fontIsBuiltFromTheBundledFile() {
        Typeface bundled = Ui.font(context, 600);
        // Not the same object as the system sans-serif at that weight, and the bundled face keeps
        // weight 600.
        assertNotSame(Typeface.create(Typeface.SANS_SERIF, 600, false), bundled);
        assertEquals(600, bundled.getWeight());
    }

    @Test
    public void withNothingSavedTheBundledCatalogIsLoaded() {
        AppCatalog catalog = AppCatalog.load(context);
        // A checkedAt of 0 marks the bundled copy, as no file has been saved.
        assertEquals(0, catalog.checkedAt);
        List<String> seen = new ArrayList<>();
        for (AppCatalog.Entry e : catalog.apps) {
            seen.add(e.packageName + " " + e.category + " " + e.versionCode);
        }
        // Order and categories are fixed: the POS app, two payment apps, the support app and this
        // launcher itself.
        assertEquals(Arrays.asList(
                "com.kwickpos.android pos 410",
                "com.tillpoint.pay.ttp payment 120",
                "com.tillpoint.pay.reader payment 305",
                "com.kwickpos.support support 21",
                "com.kp.autostarter launcher 1"), seen);
        assertEquals("Point of sale", catalog.apps.get(0).kindLabel());
        // Exactly the two payment entries come back from payments().
        assertEquals(2, catalog.payments().size());
    }
}
