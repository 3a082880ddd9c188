/*
 * Checks the status bar plugin against the activity's real window: after the setters, getInfo's
 * JSON must report what was set. Answers are recorded as code, message and data as JSON, separated
 * by spaces. A plain success, with an empty message and no data, therefore reads "0  null" with
 * two spaces. info() clears the list before asking, so a test that needs earlier answers must read
 * them before calling it.
 */
package com.lt.plugin.statusbar;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import core.PluginActivity;
import core.PluginCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
    private final StatusBar statusBar = new StatusBar();
    private final List<String> answers = new ArrayList<>();
    private final PluginCallback call = (code, msg, data) -> answers.add(code + " " + msg + " " + new Gson().toJson(data));
    private PluginActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    }

    private String info() {
        answers.clear();
        statusBar.getInfo(new JSONObject(), activity, call);
        return answers.get(0);
    }

    @Test
    public void getInfoAnswersTheCurrentState() {
        // The starting colour comes from the theme, so it is masked. The six-digit pattern still
        // requires it to be opaque, since only an opaque colour reads back as #RRGGBB.
        String initial = info().replaceFirst("#[0-9A-F]{6}", "#COLOUR");
        // Single quotes keep the literal readable and are turned into double quotes before
        // comparing.
        assertEquals("0  {'backgroundColor':'#COLOUR','style':'light','overlays':false,'visible':true}".replace('\'', '"'), initial);
    }

    @Test
    public void settersChangeWhatGetInfoReports() throws Exception {
        statusBar.setBackgroundColor(new JSONObject("{'backgroundColor':'#123456'}"), activity, call);
        statusBar.setStyle(new JSONObject("{'style':'dark'}"), activity, call);
        statusBar.setOverlays(new JSONObject("{'overlays':true}"), activity, call);
        statusBar.setVisible(new JSONObject("{'visible':false}"), activity, call);
        assertEquals(List.of("0  null", "0  null", "0  null", "0  null"), answers);
        assertEquals("0  {'backgroundColor':'#123456','style':'dark','overlays':true,'visible':false}".replace('\'', '"'), info());
        // #80FF0000 has alpha 0x80, so it reads back unchanged in the eight-digit form; the other
        // setters return each flag to its starting value.
        statusBar.setBackgroundColor(new JSONObject("{'backgroundColor':'#80FF0000'}"), activity, call);
        statusBar.setStyle(new JSONObject("{'style':'light'}"), activity, call);
        statusBar.setOverlays(new JSONObject("{'overlays':false}"), activity, call);
        statusBar.setVisible(new JSONObject("{'visible':true}"), activity, call);
        assertEquals("0  {'backgroundColor':'#80FF0000','style':'light','overlays':false,'visible':true}".replace('\'', '"'), info());
    }

    @Test
    public void listenerGetsTheInfoAtOnceAndAfterEachSetter() throws Exception {
        // Registering sends the listener a statusBar event carrying the current info first, then
        // setListener's own success, "0  null".
        statusBar.setListener(new JSONObject(), activity, call);
        String first = answers.get(0);
        // The setter's own answer goes to an empty callback, so the third entry is the listener's
        // event with the new style.
        statusBar.setStyle(new JSONObject("{'style':'dark'}"), activity, (code, msg, data) -> { });
        assertEquals(List.of(first, "0  null", first.replace("light", "dark")), answers);
        // Eleven characters cover the code, a space and the event name.
        assertEquals("0 statusBar", first.substring(0, 11));
    }

    @Test
    public void aMissingFieldAnswersAnErrorAndChangesNothing() throws Exception {
        String before = info();
        // The listener now records "event", so the exact list below also proves that no failing
        // setter fires an event; the clear drops whatever registering added.
        statusBar.setListener(new JSONObject(), activity, (code, msg, data) -> answers.add("event"));
        answers.clear();
        statusBar.setBackgroundColor(new JSONObject(), activity, call);
        // An empty string here, and an object for visible below, count as missing just like an
        // absent field.
        statusBar.setStyle(new JSONObject("{'style':''}"), activity, call);
        statusBar.setOverlays(new JSONObject(), activity, call);
        statusBar.setVisible(new JSONObject("{'visible':{}}"), activity, call);
        // Each error has code 1, a message naming the field, and no data.
        assertEquals(List.of("1 缺少 backgroundColor null", "1 缺少 style null", "1 缺少 overlays null", "1 缺少 visible null"), answers);
        // Matching the reading taken before shows that nothing changed.
        assertEquals(before, info());
    }
}
