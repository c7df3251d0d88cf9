/*
 * Checks Unity2Android's clipboard copy and read paths and its call into Unity, run under
 * Robolectric. Before each test, startGame sets up a CCFGameActivity and only then creates a fresh
 * bridge and fetches the system clipboard. The bridge is therefore always made after the activity
 * exists. TextProvider, registered under authority "clip.test" inside one test, lets a content URI
 * on the clipboard resolve to file text. Its static file must be set before that URI is read.
 */
package com.dravorio.moelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dravorio.cakecrush.push.CCFGameActivity;
import com.dravorio.cakecrush.push.PushTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Unity2Android's instance methods, called the way the game's C# scripts call them. */
public class Unity2AndroidTest extends PushTestSupport {
    private Unity2Android bridge;
    private ClipboardManager clipboard;

    @Before
    public void startGame() {
        // The activity is built and taken through setup before the bridge is constructed.
        Robolectric.buildActivity(CCFGameActivity.class).setup();
        bridge = new Unity2Android();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Serves one text file for any content URI under its authority. */
    public static class TextProvider extends ContentProvider {
        /**
         * Static so the test can choose the file before Robolectric creates the provider; every
         * URI opens this same file read-only.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining operations answer null or 0; only getType and openFile serve anything.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void clipboardTextComesBack() {
        // An empty clipboard reads back as "", not null.
        assertEquals("", bridge.GetClipboardContent());
        assertTrue(bridge.copyToClipboard(app, "invite-42"));
        assertEquals("invite-42", bridge.GetClipboardContent());
        // copyToClipboard labels its clip "Copied text".
        assertEquals("Copied text", clipboard.getPrimaryClip().getDescription().getLabel());
    }

    @Test
    public void clipboardUriAndIntentBecomeText() throws Exception {
        TextProvider.file = File.createTempFile("clip", ".txt");
        Files.write(TextProvider.file.toPath(), "code FRIEND".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(TextProvider.class, "clip.test");
        // The item carries only a URI, so reading "code FRIEND" shows that the bridge opened the
        // URI through the provider rather than returning its string.
        ClipData.Item textUri = new ClipData.Item(Uri.parse("content://clip.test/code"));
        clipboard.setPrimaryClip(new ClipData("c", new String[] {"text/plain"}, textUri));
        assertEquals("code FRIEND", bridge.readFromClipboard());

        // No provider is registered for "nobody", and the read falls back to the URI's own string.
        clipboard.setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://nobody/x")));
        assertEquals("content://nobody/x", bridge.readFromClipboard());

        Intent intent = new Intent("game.OPEN").setPackage("com.dravorio.cakecrush");
        clipboard.setPrimaryClip(ClipData.newIntent("i", intent));
        // An intent clip comes back as its intent-scheme URI string.
        assertEquals(intent.toUri(Intent.URI_INTENT_SCHEME), bridge.readFromClipboard());
    }

    @Test
    public void callUnityReachesUnitySendMessage() {
        assertTrue(bridge.callUnity("Bank", "OnCoins", "30"));
        // The expected text has the gameObject.method(message) shape that
        // UnityPlayer.UnitySendMessage logs.
        assertEquals("Bank.OnCoins(30)", unityMessages().get(0));
        assertEquals(7, bridge.addThree(4));
    }
}
