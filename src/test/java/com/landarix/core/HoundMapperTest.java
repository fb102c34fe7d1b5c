/*
 * Checks that HoundMapper reads a search response into the typed model, and that it refuses with
 * ParseException any payload that breaks its rules. base() builds one valid response with seven
 * results, one per template kind, in TEMPLATES order. Each test edits a fresh copy of that
 * response in one place, then either reads it or passes it to assertRefused. data() and the fixed
 * result indexes point each edit at one template's data: 3 is the key-value table, 4 media, 5 the
 * multi-column table and 6 the auto action.
 */
package com.landarix.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.core.model.sdk.CommandResult;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.ViewType;
import com.landarix.core.model.sdk.template.AutoActionTemplate;
import com.landarix.core.model.sdk.template.DescriptiveTextTemplate;
import com.landarix.core.model.sdk.template.ImageCarouselTemplate;
import com.landarix.core.model.sdk.template.KeyValueTableTemplate;
import com.landarix.core.model.sdk.template.MediaTemplate;
import com.landarix.core.model.sdk.template.MultiColumnTableTemplate;
import com.landarix.core.model.sdk.template.SimpleTextTemplate;
import com.landarix.core.model.sdk.template.Template;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;

public class HoundMapperTest {

    /**
     * Template name and data pairs, written in single-quoted JSON. Their order must match CLASSES,
     * because readsValidPayloadIntoTypedModel pairs the two arrays by index.
     */
    private static final String[][] TEMPLATES = {
            {"SimpleText", "{'Title':'t','Subtitle':'s'}"},
            {"DescriptiveText", "{'Title':'t','BodyText':'b'}"},
            {"ImageCarousel", "{'Slides':[{'ImageURL':'u'}]}"},
            {"KeyValueTable", "{'TableItems':[{'Value':'v','ActionURIs':['u']}]}"},
            {"Media", "{'Title':'m','AudioPreviewURI':'http://a/b.mp3','Image':{'URL':'u'}}"},
            {"MultiColumnTable", "{'ColumnCount':2,'Header':[{'Text':'a'},{'Text':'b'}],"
                    + "'ContentRows':[{'Columns':[{'Text':'1'},{'Text':'2'}]}]}"},
            {"AutoAction", "{'ActionText':'a','ActionTextInProgress':'p',"
                    + "'Item':{'TemplateName':'SimpleText','TemplateData':{'Title':'x'}}}"}};

    private static final Class<?>[] CLASSES = {SimpleTextTemplate.class,
            DescriptiveTextTemplate.class, ImageCarouselTemplate.class, KeyValueTableTemplate.class,
            MediaTemplate.class, MultiColumnTableTemplate.class, AutoActionTemplate.class};

    private static ObjectNode base() throws Exception {
        // FORMAT is read by reflection so that the payload carries exactly the format value the
        // mapper checks; setAccessible opens the field if it is not public.
        Field f = HoundResponse.class.getDeclaredField("FORMAT");
        f.setAccessible(true);
        StringBuilder results = new StringBuilder();
        StringBuilder choices = new StringBuilder();
        for (String[] t : TEMPLATES) {
            // sep is chosen once per pass and used by both builders, so results and choices always
            // get the same number of entries (seven). The disambiguation check needs those counts
            // to match.
            String sep = results.length() == 0 ? "" : ",";
            results.append(sep).append("{'CommandKind':'K','ViewType':['Template','HTML'],")
                    .append("'WrittenResponse':'w','SpokenResponse':'s','Template':{'TemplateName':'")
                    .append(t[0]).append("','TemplateData':").append(t[1]).append("}}");
            choices.append(sep).append("{'Transcription':'q'}");
        }
        String json = "{'Status':'OK','Format':'" + f.get(null) + "','FormatVersion':'1.0',"
                + "'NumToReturn':1,'Disambiguation':{'NumToShow':1,'ChoiceData':[" + choices
                + "]},'AllResults':[" + results + "]}";
        // Every single quote becomes a double quote, so template data must not contain
        // apostrophes. Only the first result gets HTMLData.
        ObjectNode root = (ObjectNode) mapper().readTree(json.replace('\'', '"'));
        ((ObjectNode) root.get("AllResults").get(0)).set("HTMLData", mapper().readTree(
                "{\"HTMLHead\":{\"CSS\":\"<style/>\",\"JS\":\"<script/>\"},\"SmallScreenHTML\":\"hi\"}"));
        return root;
    }

    private static ObjectMapper mapper() {
        return HoundMapper.get().getObjectMapper();
    }

    private static ObjectNode data(JsonNode root, int result) {
        return (ObjectNode) root.get("AllResults").get(result).get("Template").get("TemplateData");
    }

    /**
     * fail() throws AssertionError, which this catch does not take. An accepted payload therefore
     * fails the test, while a ParseException passes it.
     */
    private static void assertRefused(JsonNode root) {
        try {
            HoundMapper.get().read(root, HoundResponse.class);
            fail("Expected ParseException for " + root);
        } catch (ParseException expected) {
            // refused as required
        }
    }

    @Test
    public void readsValidPayloadIntoTypedModel() throws Exception {
        HoundResponse response = HoundMapper.get().read(base().toString(), HoundResponse.class);
        assertEquals(7, response.getResults().size());
        assertEquals(7, response.getDisambiguation().getChoiceData().size());
        for (int i = 0; i < CLASSES.length; i++) {
            Template template = response.getResults().get(i).getTemplate();
            assertSame(CLASSES[i], template.getClass());
            assertEquals(TEMPLATES[i][0], template.getTemplateName());
        }
        CommandResult first = response.getResults().get(0);
        assertEquals(Arrays.asList(ViewType.TEMPLATE, ViewType.HTML), first.getViewType());
        assertEquals("w", first.getWrittenResponse());
        // CSS and then JS go into the head, and SmallScreenHTML goes into the body.
        assertEquals("<html><head><style/><script/></head><body>hi</body></html>",
                first.getHtmlData().generateHtml());
        AutoActionTemplate auto = (AutoActionTemplate) response.getResults().get(6).getTemplate();
        assertTrue(auto.getTemplateData().getItem() instanceof SimpleTextTemplate);

        // An unknown TemplateName is not refused: the result is kept, and its template reads as
        // null.
        ObjectNode unknown = base();
        ((ObjectNode) unknown.get("AllResults").get(0).get("Template")).put("TemplateName", "New");
        assertNull(HoundMapper.get().read(unknown, HoundResponse.class).getResults().get(0)
                .getTemplate());
    }

    @Test
    public void refusesWrongFormatOrVersion() throws Exception {
        for (String[] edit : new String[][]{{"Format", "other"}, {"FormatVersion", "2.0"}}) {
            ObjectNode root = base();
            root.put(edit[0], edit[1]);
            assertRefused(root);
        }
    }

    @Test
    public void refusesDisambiguationSizeMismatch() throws Exception {
        // ChoiceData must have as many entries as AllResults. Removing one gives 6 against 7,
        // adding an empty object gives 8, and both are refused.
        ObjectNode fewer = base();
        ((ArrayNode) fewer.get("Disambiguation").get("ChoiceData")).remove(0);
        assertRefused(fewer);
        ObjectNode more = base();
        ((ArrayNode) more.get("Disambiguation").get("ChoiceData")).addObject();
        assertRefused(more);
    }

    @SanityCheck
    static class Base {
        @MustExist
        @JsonProperty("Id")
        String id;
    }

    @SanityCheck
    static class Sub extends Base {
        @JsonProperty("Name")
        String name;
    }

    @Test
    public void refusesMissingRequiredFieldAtAnyDepth() throws Exception {
        // Each case removes one required field at a different depth: the root, a result in a list,
        // an item inside template data, a nested image object and the HTML head.
        ObjectNode top = base();
        top.remove("Status");
        assertRefused(top);
        ObjectNode inList = base();
        ((ObjectNode) inList.get("AllResults").get(3)).remove("ViewType");
        assertRefused(inList);
        ObjectNode deep = base();
        ((ObjectNode) data(deep, 3).get("TableItems").get(0)).remove("Value");
        assertRefused(deep);
        ObjectNode image = base();
        ((ObjectNode) data(image, 4).get("Image")).remove("URL");
        assertRefused(image);
        ObjectNode html = base();
        ((ObjectNode) html.get("AllResults").get(0).get("HTMLData").get("HTMLHead")).remove("JS");
        assertRefused(html);

        assertEquals("n", HoundMapper.get().read("{\"Id\":\"i\",\"Name\":\"n\"}", Sub.class).name);
        try {
            HoundMapper.get().read("{\"Name\":\"n\"}", Sub.class);
            fail("Superclass @MustExist field not enforced");
        } catch (ParseException expected) {
            // refused as required
        }
    }

    @Test
    public void refusesRootTemplateNestedInAutoAction() throws Exception {
        ObjectNode root = base();
        // Result 3's whole key-value table Template becomes the auto action's Item. The SimpleText
        // Item in base() is accepted, so the refusal here depends on the nested template's kind.
        data(root, 6).set("Item", root.get("AllResults").get(3).get("Template").deepCopy());
        assertRefused(root);
    }

    @Test
    public void refusesCardAndItemActionsTogether() throws Exception {
        ObjectNode uris = base();
        // The table item in result 3 already has ActionURIs. Adding ActionURIs, or an empty
        // ActionAndroidIntent, on the template data itself therefore gives actions at both levels.
        data(uris, 3).putArray("ActionURIs").add("card");
        assertRefused(uris);
        ObjectNode intent = base();
        data(intent, 3).putObject("ActionAndroidIntent");
        assertRefused(intent);
    }

    @Test
    public void refusesBadColumnCounts() throws Exception {
        ObjectNode tooMany = base();
        // base() has ColumnCount 2, two header cells and one row of two columns. A count of 3 is
        // refused against the header. With the header removed, 3 is still refused against the row,
        // so both lists are checked.
        data(tooMany, 5).put("ColumnCount", 5);
        assertRefused(tooMany);
        ObjectNode header = base();
        data(header, 5).put("ColumnCount", 3);
        assertRefused(header);
        ObjectNode row = base();
        data(row, 5).put("ColumnCount", 3).remove("Header");
        assertRefused(row);
    }

    @Test
    public void readsTablesWithoutTheirOptionalLists() throws Exception {
        ObjectNode root = base();
        // With TableItems and ContentRows removed, all seven results are still read.
        data(root, 3).remove("TableItems");
        data(root, 5).remove("ContentRows");
        assertEquals(7, HoundMapper.get().read(root, HoundResponse.class).getResults().size());
    }

    @Test
    public void refusesMalformedAudioPreviewUri() throws Exception {
        ObjectNode root = base();
        // The URI holds unescaped spaces, and the whole response is refused because of it.
        data(root, 4).put("AudioPreviewURI", "http://a b/c d");
        assertRefused(root);
    }

    @Test
    public void refusesUnreadableJson() {
        // The inputs are an empty string, truncated JSON, a JSON null, an array root and
        // AllResults of the wrong type. Each must raise ParseException; a null result or any other
        // exception fails the test.
        for (String json : new String[]{"", "{", "null", "[1]", "{\"AllResults\":\"x\"}"}) {
            try {
                HoundMapper.get().read(json, HoundResponse.class);
                fail("Expected ParseException for " + json);
            } catch (ParseException expected) {
                // refused as required
            }
        }
    }
}
