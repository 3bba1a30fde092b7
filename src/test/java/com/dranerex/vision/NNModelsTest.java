/*
 * Tests NNModels outside the activity: per-label confidence thresholds, reporting a missing or
 * mismatched model as not loaded, the generic label cascade, translation chosen by the language
 * preference, and that a model's scores ignore the frame's strides and sum to one.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.dranerex.vision.modes.ModeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NNModelsTest {
    /**
     * Field initialisers run once per test, so each test gets fresh NNModels.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final NNModels nnModels = new NNModels(new Feather(application.getAssets()), application.getAssets(),
            PreferenceManager.getDefaultSharedPreferences(application));

    @Test
    public void catAndTreadmillNeedMoreThanOtherLabels() {
        // The cat threshold lies between 0.44 and 0.46. Treadmill is still rejected at 0.49, while
        // zebra passes even at 0.01.
        assertFalse(nnModels.custom_threshold(new Result("cat", 0, 0.44f)));
        assertTrue(nnModels.custom_threshold(new Result("cat", 0, 0.46f)));
        assertFalse(nnModels.custom_threshold(new Result("treadmill", 3, 0.49f)));
        assertTrue(nnModels.custom_threshold(new Result("zebra", 2, 0.01f)));
    }

    @Test
    public void aMissingModelIsReportedNotLoaded() {
        // An unknown model name is reported as a result type rather than thrown.
        assertTrue(nnModels.recognize("missing", true, 0.25f, 2, true) instanceof ModeResult.ModelIsNotLoaded);
    }

    @Test
    public void aModelWhoseScoresDoNotMatchItsLabelsIsReportedNotLoaded() throws Exception {
        Model model = nnModels.getGeneric();
        // Reflection removes the first category, so there is one label fewer than the model has
        // scores.
        Field categories = Model.class.getDeclaredField("categories");
        categories.setAccessible(true);
        ((List<?>) categories.get(model)).remove(0);
        model.loadImage(Frames.read("src/test/data/cat.png"));
        assertTrue(nnModels.recognize("generic", true, 0.25f, 2, true) instanceof ModeResult.ModelIsNotLoaded);
    }

    @Test
    public void cascadesAndTranslatesGenericLabels() {
        // Cat cascades to catnet and then animalnet. Treadmill gives an empty array, not null.
        assertArrayEquals(new String[]{"catnet", "animalnet"}, nnModels.genericCascade("cat"));
        assertEquals(0, nnModels.genericCascade("treadmill").length);
        // Committed before translate runs, and each change of language changes its output.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("pref_key_language", "en_gb").commit();
        assertEquals(Arrays.asList("golden retriever"), nnModels.translate("generic", Arrays.asList("golden_retriever")));
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("pref_key_language", "de").commit();
        assertEquals(Arrays.asList("Topfpflanze"), nnModels.translate("generic", Arrays.asList("potted_plant")));
    }

    @Test
    public void framesOfAnyStridesGiveTheSameScoresSummingToOne() {
        // Top half one reference colour, bottom half another, so a misread stride changes the mean
        int[] pixels = new int[64 * 48];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i < pixels.length / 2 ? 0xC87828 : 0x0050C8;
        Model model = nnModels.getGeneric();
        // Same pixels both times: a row stride of 80 with interleaved chroma, then a row stride of
        // 64, with no padding and planar chroma.
        model.loadImage(Frames.yuv(pixels, 64, 48, 80, true));
        Result[] interleaved = model.recognize().getAll();
        model.loadImage(Frames.yuv(pixels, 64, 48, 64, false));
        Result[] planar = model.recognize().getAll();
        float sum = 0;
        // Results are compared position by position in the order getAll returns them, with
        // percentages matching to within 1e-4.
        for (int i = 0; i < planar.length; i++) {
            assertEquals(interleaved[i].label, planar[i].label);
            assertEquals(interleaved[i].percentage, planar[i].percentage, 1e-4);
            sum += planar[i].percentage;
        }
        // The percentages across all labels add up to one.
        assertEquals(1, sum, 1e-4);
    }
}
