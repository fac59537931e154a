/*
 * Checks FilterFactory in three ways. First, which filter class and FilterIndex each SourceType
 * maps to. Second, how a two-filter chain routes its draws when GlCallsShadow records the GL
 * calls. Third, that every shader the factory's programs carry passes the external
 * glslangValidator tool. The shader test writes each shader into a temporary folder and runs the
 * validator as a child process, so the tool must be on the PATH for that test to pass.
 */
package com.valdelix.baselibrary.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valdelix.baselibrary.gl.filter.AntiqueFilter;
import com.valdelix.baselibrary.gl.filter.BlackWhiteFilter;
import com.valdelix.baselibrary.gl.filter.CalmFilter;
import com.valdelix.baselibrary.gl.filter.ContourFilter;
import com.valdelix.baselibrary.gl.filter.CoolFilter;
import com.valdelix.baselibrary.gl.filter.EmeraldFilter;
import com.valdelix.baselibrary.gl.filter.EvergreenFilter;
import com.valdelix.baselibrary.gl.filter.FairytaleFilter;
import com.valdelix.baselibrary.gl.filter.HealthyFilter;
import com.valdelix.baselibrary.gl.filter.LatteFilter;
import com.valdelix.baselibrary.gl.filter.NostalgiaFilter;
import com.valdelix.baselibrary.gl.filter.PassThroughFilter;
import com.valdelix.baselibrary.gl.filter.RomanceFilter;
import com.valdelix.baselibrary.gl.filter.SunsetFilter;
import com.valdelix.baselibrary.gl.filter.ThirdsShiftFilter;
import com.valdelix.baselibrary.gl.filter.base.FilterChain;
import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.gl.filter.beauty.BeautyFilter;
import com.valdelix.baselibrary.gl.filter.effect.EmbossFilter;
import com.valdelix.baselibrary.gl.filter.effect.GlassballFilter;
import com.valdelix.baselibrary.gl.filter.effect.NemusFilter;
import com.valdelix.baselibrary.gl.filter.effect.PixelationFilter;
import com.valdelix.baselibrary.gl.filter.effect.SwirlFilter;
import com.valdelix.baselibrary.gl.filter.effect.ToonFilter;
import com.valdelix.baselibrary.gl.filter.type.FilterIndex;
import com.valdelix.baselibrary.gl.filter.type.SourceType;
import com.valdelix.baselibrary.gl.group.FilterGroup;
import com.valdelix.baselibrary.gl.source.BitmapInputFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilterFactoryTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards; only the shader test
     * writes into it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void everySourceTypeGetsItsFilterAndIndex() {
        // A SourceType with no entry here makes get return null, so the assertion in the loop
        // fails for any enum constant added without a matching filter.
        Map<SourceType, Class<?>> expected = new EnumMap<>(SourceType.class);
        // NONE and SOURCE share PassThroughFilter, and several names differ from their classes
        // (SKETCH is ContourFilter, SPLITSCREEN is ThirdsShiftFilter), so the mapping cannot be
        // derived from names.
        expected.put(SourceType.NONE, PassThroughFilter.class);
        expected.put(SourceType.SOURCE, PassThroughFilter.class);
        expected.put(SourceType.ANTIQUE, AntiqueFilter.class);
        expected.put(SourceType.BLACKWHITE, BlackWhiteFilter.class);
        expected.put(SourceType.CALM, CalmFilter.class);
        expected.put(SourceType.COOL, CoolFilter.class);
        expected.put(SourceType.EMERALD, EmeraldFilter.class);
        expected.put(SourceType.EVERGREEN, EvergreenFilter.class);
        expected.put(SourceType.FAIRYTALE, FairytaleFilter.class);
        expected.put(SourceType.HEALTHY, HealthyFilter.class);
        expected.put(SourceType.LATTE, LatteFilter.class);
        expected.put(SourceType.NOSTALGIA, NostalgiaFilter.class);
        expected.put(SourceType.ROMANCE, RomanceFilter.class);
        expected.put(SourceType.SKETCH, ContourFilter.class);
        expected.put(SourceType.SUNSET, SunsetFilter.class);
        expected.put(SourceType.SPLITSCREEN, ThirdsShiftFilter.class);
        expected.put(SourceType.NEMUS, NemusFilter.class);
        expected.put(SourceType.GLASSBALL, GlassballFilter.class);
        expected.put(SourceType.TOON, ToonFilter.class);
        expected.put(SourceType.PIXELATION, PixelationFilter.class);
        expected.put(SourceType.EMBOSS, EmbossFilter.class);
        expected.put(SourceType.SWIRL, SwirlFilter.class);
        expected.put(SourceType.BEAUTY, BeautyFilter.class);
        // The loop runs over values() rather than the map's keys, so every constant is checked;
        // the type's name is the failure message.
        for (SourceType type : SourceType.values()) {
            assertEquals(type.name(), expected.get(type), FilterFactory.createFilter(type).getClass());
            // Only NONE expects NoneIndex; every other type, SOURCE included, expects ColorIndex.
            assertEquals(type == SourceType.NONE ? FilterIndex.NoneIndex : FilterIndex.ColorIndex,
                    FilterFactory.getFilterIndex(type));
        }
        // A null type must give NoneIndex rather than throw.
        assertEquals(FilterIndex.NoneIndex, FilterFactory.getFilterIndex(null));
        assertTrue(FilterFactory.createFilterChain() instanceof FilterGroup);
    }

    @Test
    @Config(shadows = GlCallsShadow.class)
    public void aFilterChainDrawsItsLastFilterIntoTheCallersFramebuffer() {
        // The chain holds ANTIQUE then COOL, so COOL is the last filter and the only one expected
        // to draw into the caller's framebuffer.
        FilterChain chain = FilterFactory.createFilterChain();
        chain.addFilter(FilterFactory.createFilter(SourceType.ANTIQUE));
        chain.addFilter(FilterFactory.createFilter(SourceType.COOL));
        // The display size is set once, and only the input size changes inside the loop.
        chain.onDisplaySizeChanged(64, 48);
        // the first frame, and the first after a size change, make the chain's framebuffer
        for (int width : new int[]{64, 32}) {
            // The first pass uses width 64, and the second uses 32, so the second pass follows an
            // input size change.
            chain.onInputSizeChanged(width, 48);
            // Clears the recorded calls and makes 7 the bound framebuffer, as if the caller had
            // bound its own target; the chain can only find 7 again by reading
            // GL_FRAMEBUFFER_BINDING.
            GlCallsShadow.reset(7);
            chain.drawFrame(1);
            List<String> calls = GlCallsShadow.calls;
            // The upload must carry the input size, for example "texture 32x48" on the second
            // pass; GlCallsShadow adds a first byte only for ByteBuffer pixels, so this exact
            // string also means no ByteBuffer was passed.
            assertEquals("texture " + width + "x48", calls.get(0));
            // The first filter must draw somewhere other than 7, that is, into the chain's own
            // framebuffer, and only the second draw goes to 7.
            assertNotEquals("draw into 7", calls.get(1));
            assertEquals("draw into 7", calls.get(2));
        }
    }

    /** Every shader compiles as GLSL ES with Debian's glslangValidator. */
    @Test
    public void everyShaderCompiles() throws Exception {
        // One program per SourceType, plus BitmapInputFilter and the chain itself, so every
        // fragment shader the factory can hand out is checked.
        List<FilterProgram> programs = new ArrayList<>();
        for (SourceType type : SourceType.values()) {
            programs.add(FilterFactory.createFilter(type));
        }
        programs.add(new BitmapInputFilter());
        programs.add(FilterFactory.createFilterChain());
        // Only the first program's vertex shader is written and checked; glslangValidator picks
        // the shader stage from the .vert or .frag extension.
        File vertex = temp.newFile("filter.vert");
        Files.write(vertex.toPath(), programs.get(0).getVertexShader().getBytes());
        assertCompiles(vertex);
        for (FilterProgram program : programs) {
            // Types that share a class (NONE and SOURCE) write the same file name; a plain File is
            // used because TemporaryFolder.newFile throws when the file already exists.
            File fragment = new File(temp.getRoot(), program.getClass().getSimpleName() + ".frag");
            Files.write(fragment.toPath(), program.getFragmentShader().getBytes());
            assertCompiles(fragment);
        }
    }

    /**
     * Runs the validator on one file with stderr merged into stdout and fails, showing the file
     * name and the tool's output, unless the exit code is 0.
     */
    private static void assertCompiles(File shader) throws Exception {
        Process process = new ProcessBuilder("glslangValidator", shader.getPath()).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so the child cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(shader.getName() + ": " + output, 0, process.waitFor());
    }
}
