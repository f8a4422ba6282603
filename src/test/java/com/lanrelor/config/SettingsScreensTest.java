/*
 * Drives the settings screens through clicks and typing, and checks what lands in the config files
 * and the live config. Toggles save at once, but text fields save only after some ticks, so those
 * checks poll with tickUntil. Route screens add, duplicate, step through and remove routes, and
 * the Discord route screen reads channel IDs from the clipboard and scrolls.
 */
package com.lanrelor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.GameTestSupport;
import com.lanrelor.lang.LanguageService;

import devhost.DevHost;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class SettingsScreensTest extends GameTestSupport {
    private static String configFile(String name) throws Exception {
        return Files.readString(runDir.resolve("config").resolve("lanrelor").resolve(name));
    }

    /**
     * Gives only visible text fields, in widget order. The tests rely on that order: the bot token
     * is typed into index 2 and the chat or channel ID into index 1.
     */
    private static List<class_342> fields() {
        return client.field_1755.widgets().stream().filter(w -> w.field_22764 && w instanceof class_342).map(w -> (class_342) w).toList();
    }

    @Test
    void modMenuOpensTheMainScreenWhoseTogglesSaveAtOnce() throws Exception {
        class_437 screen = modMenu.get(0).getModConfigScreenFactory().create(null);
        client.method_1507(screen);
        // main.json already holds the default true before any click, so the toggle check below
        // sees a real change.
        assertTrue(configFile("main.json").contains("\"logServerChatsEnabled\": true"));
        click("Log server chats: ON");
        assertTrue(configFile("main.json").contains("\"logServerChatsEnabled\": false"));
        assertTrue(drawn().contains("[Log server chats: OFF]"));
        click("Log server chats: OFF");

        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0f);
        class_332.Drawn header = context.texts.stream().filter(t -> t.text().equals("Bridges")).findFirst().orElseThrow();
        // The screen is drawn with the mouse at -1, -1, off every widget. The header's left x and
        // its text line, from y to y plus the font height, are then checked against each widget's
        // box; any overlap fails.
        assertTrue(screen.widgets().stream().noneMatch(w -> w.method_46426() <= header.x() && header.x() < w.method_55442()
            && w.method_46427() < header.y() + screen.field_22793.field_2000 && header.y() < w.method_55443()), "the bridge header overlaps no button");
    }

    @Test
    void telegramRoutesAreAddedEditedSteppedAndRemoved() throws Exception {
        DevHost.joinServer(client, "Play.Example.org:25565");
        client.method_1507(new TelegramSettingsScreen(null));
        click("Telegram routes");
        click("Add route");
        fields().get(2).type("123:abc");
        // Right after typing, the token is not yet in the file; tickUntil then waits for the
        // delayed save.
        assertFalse(configFile("telegram.json").contains("123:abc"), "saved only after a pause");
        assertTrue(tickUntil(() -> LanreLorConfigManager.get().telegram.routes.get(0).botToken.equals("123:abc")));
        assertTrue(configFile("telegram.json").contains("\"botToken\": \"123:abc\""));

        click("This server");
        click("Duplicate");
        assertTrue(drawn().contains("Route 2 of 2"));
        fields().get(1).type("-200");
        // From route 2 of 2, ">" wraps around to route 1.
        click(">");
        assertTrue(drawn().contains("Route 1 of 2"));
        List<LanreLorConfig.TelegramRouteConfig> routes = LanreLorConfigManager.get().telegram.routes;
        // "This server" stored the joined address "Play.Example.org:25565" lower-cased.
        assertEquals("play.example.org:25565", routes.get(0).serverPattern);
        // The copy got its own chat ID while the original kept an empty one, so Duplicate made a
        // separate route; the token was copied into it.
        assertEquals("", routes.get(0).chatId);
        assertEquals("-200", routes.get(1).chatId);
        assertEquals("123:abc", routes.get(1).botToken);

        // Remove route drops the route on show, route 1, and leaves the copy.
        click("Remove route");
        assertEquals(List.of("-200"), LanreLorConfigManager.get().telegram.routes.stream().map(r -> r.chatId).toList());
        assertTrue(drawn().contains("Route 1 of 1"));
    }

    @Test
    void discordChannelIdsComeFromTheClipboard() throws Exception {
        client.method_1507(new DiscordSettingsScreen(null));
        click("Discord routes");
        click("Add route");
        // Each pair is the clipboard text and the expected field value. A channel link gives its
        // last number, a <#...> mention gives its ID, and a bare number gives itself. A text whose
        // only number is 12 is not taken, so the field keeps the previous ID and a message is
        // drawn.
        for (String[] clip : new String[][]{
                {"https://discord.com/channels/1/22222222", "22222222"},
                {"see <#333333333> here", "333333333"},
                {"4444444444", "4444444444"},
                {"no id here 12", "4444444444"}}) {
            client.field_1774.method_1455(clip[0]);
            click("From link");
            assertEquals(clip[1], fields().get(1).method_1882(), clip[0]);
        }
        assertTrue(drawn().toString().contains("No channel ID found on the clipboard"));
        assertTrue(tickUntil(() -> LanreLorConfigManager.get().discord.routes.get(0).channelId.equals("4444444444")));

        // Scrolled to the end in a short window, then the window grows until all fits.
        class_437 screen = client.field_1755;
        // At 854 by 300, ten downward scroll steps at (400, 150) push the top field out of view;
        // growing the window to 480 must bring it back rather than leave it scrolled past.
        screen.method_25423(client, 854, 300);
        for (int i = 0; i < 10; i++) {
            screen.method_25401(400, 150, 0, -1);
        }
        assertFalse(drawn().contains("Server pattern"));
        screen.method_25423(client, 854, 480);
        assertTrue(drawn().contains("Server pattern"), "the top field is back in view");
    }

    @Test
    void aLanguageChosenOnItsScreenIsSavedAndApplied() throws Exception {
        client.method_1507(new LanreLorConfigScreen(null));
        click("Language");
        click("ru_ru");
        assertInstanceOf(LanreLorConfigScreen.class, client.field_1755);
        assertTrue(configFile("main.json").contains("\"language\": \"ru_ru\""));
        assertEquals("ru_ru", LanguageService.getActiveLanguage());
        assertTrue(drawn().contains("Настройки"));
        click("Язык");
        click("en_us");
    }
}
