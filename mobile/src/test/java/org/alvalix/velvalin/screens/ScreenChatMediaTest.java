/*
 * Tests media messages in a chat against a scripted XMPP peer. A photo picked through a chooser is
 * scaled and sent as Base64 PNG, and received photos are stored as files and get landscape or
 * portrait rows. Locations go out from a simulated GPS fix and come in as coordinates, and each
 * row opens ScreenLocationMap. The walk-and-text camera preview keeps its torch state in
 * preferences. setUp connects the fixture, and each test calls open() itself, so preferences and
 * system features can be set before the chat starts; tearDown closes the fixture.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.ChatFixture;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.MessageItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.velvalin.nettalktext.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenChatMediaTest {

    /**
     * The application is used to read stored messages, strings, preferences and the package
     * manager.
     */
    private final Messanger app = (Messanger) AppDriver.context();
    private final AppDriver driver = new AppDriver();
    private ChatFixture f;
    private XmppPeer peer;
    /**
     * Null until open() runs; list(), row(), attach() and startPreview() all read it.
     */
    private Activity chat;

    @Before
    public void setUp() throws Exception {
        f = new ChatFixture("peer").connect();
        peer = f.peers.get(0);
    }

    private void open() throws Exception {
        chat = f.startChat(driver);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** Left half red, right half blue. */
    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns from width / 2 onward turn blue. For width 400, x 0 to 199 is red and x 200 to
        // 399 is blue, so tests can tell left from right after scaling.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    /** A square camera-size photo: picture() above, noise below, so that PNG can't make it small. */
    private static Bitmap camera() {
        Bitmap bitmap = picture(1024, 1024);
        // Rows 512 to 1023 of the 1024 x 1024 picture become random colours; OR with 0xff000000
        // makes each pixel opaque, and seed 7 gives the same pixels every run.
        int[] noise = new int[1024 * 512];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        bitmap.setPixels(noise, 0, 1024, 0, 512, 1024, 512);
        return bitmap;
    }

    static String base64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // DEFAULT flags wrap the Base64 into lines; this is the form the peer sends in the
        // attachment extension.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** The attachment menu, then the sheet's item. */
    private void attach(int item) {
        // Opens the sheet from the menu, takes the first AdapterView in the dialog's view tree and
        // clicks each entry whose MenuItem id equals item; if none matches, nothing is clicked.
        shadowOf(chat).clickMenuItem(R.id.menu_chat_attachment);
        AppDriver.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> grid = find(sheet.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MenuItem) grid.getItemAtPosition(i)).getItemId() == item) {
                grid.performItemClick(null, i, grid.getItemIdAtPosition(i));
            }
        }
        AppDriver.idle();
    }

    /**
     * Searches depth first in preorder, root included, and returns null when nothing in the tree
     * is of the type.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ListView list() {
        return (ListView) chat.findViewById(R.id.screen_chat_listview);
    }

    private View row(int id) {
        return ChatFixture.row(chat, id);
    }

    private static Bitmap shown(View view) {
        // Returns null when the row isn't shown, so waits can poll; otherwise it expects the
        // ImageView to hold a BitmapDrawable.
        return view == null ? null : ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    @Test
    public void sendPhotoPickedFromTheGallery() throws Exception {
        open();
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            camera().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        attach(R.id.menu_chat_bottom_sheet_image);
        ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Hands the chooser's result back with the file's URI as data, as a gallery app would
        // return it.
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Halved to at most 540 a side, as PNG in Base64.
        XmppPeer.Received got = peer.receive(15000);
        assertNotNull(got);
        assertEquals("Image", got.text);
        byte[] bytes = Base64.decode(got.extensions.get("attachment"), Base64.DEFAULT);
        Bitmap received = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // 1024 halved is 512, which is within 540, so both sides are 512. The halves scale too, so
        // (50, 75) stays red and (450, 75) stays blue.
        assertEquals(512, received.getWidth());
        assertEquals(512, received.getHeight());
        assertEquals(Color.RED, received.getPixel(50, 75));
        assertEquals(Color.BLUE, received.getPixel(450, 75));

        assertTrue(AppDriver.waitFor(() -> row(R.id.cell_chat_outgoing_media_photo_item_image) != null, 5000));
        assertEquals(512, shown(row(R.id.cell_chat_outgoing_media_photo_item_image)).getWidth());

        list().performItemClick(null, 0, 0);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        File stored = new File(view.getData().getPath());
        assertTrue(stored.isFile());
        assertEquals(512, BitmapFactory.decodeFile(stored.getPath()).getWidth());
    }

    @Test
    public void receivedPhotosAreStoredAndTallOnesGetPortraitRows() throws Exception {
        open();
        // 400 x 200 is landscape and 200 x 400 portrait. Only the portrait one must get the
        // portrait row, and each keeps 400 on its long side.
        peer.sendText(f.me, "Image", "attachment", base64(picture(400, 200)));
        peer.sendText(f.me, "Image", "attachment", base64(picture(200, 400)));

        assertTrue(AppDriver.waitFor(() -> row(R.id.cell_chat_incoming_media_photo_portrait_item_image) != null, 15000));
        assertEquals(400, shown(row(R.id.cell_chat_incoming_media_photo_item_image)).getWidth());
        assertEquals(400, shown(row(R.id.cell_chat_incoming_media_photo_portrait_item_image)).getHeight());
        // Both messages are stored under the peer's JID as incoming photos, and each one's folder
        // name is a file that exists.
        List<MessageItem> stored = app.fetchMessagesForAddress(f.jid(0));
        assertEquals(2, stored.size());
        for (MessageItem each : stored) {
            assertEquals(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO.getId(), each.getType());
            assertTrue(new File(each.getFolderName()).isFile());
        }
    }

    /** The text of the map stand-in in the view. */
    private static String mapText(View view) {
        List<String> texts = AppDriver.texts(view);
        // Takes the last text in the view tree, or "" when there is none, so contains checks fail
        // instead of throwing.
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1);
    }

    /** The map frame of the location row: it holds the row's one map. */
    private static ViewGroup frame(View holder) {
        // The frame is the holder's child 0, and openMap clicks the frame's own child 0.
        return (ViewGroup) ((ViewGroup) holder).getChildAt(0);
    }

    /** Taps the map of the location row and follows to the full map. */
    private Activity openMap(View holder) {
        frame(holder).getChildAt(0).performClick();
        return driver.follow();
    }

    private View sentLocation(int position) {
        // The child index equals the message position only while the list shows its rows from
        // position 0.
        return list().getChildAt(position).findViewById(R.id.cell_chat_outgoing_media_location_item_holder);
    }

    @Test
    public void sendLocationFromTheGps() throws Exception {
        open();
        LocationManager locations = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the attach must only show the no-provider toast.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        attach(R.id.menu_chat_bottom_sheet_location);
        assertEquals(app.getString(R.string.string_unable_to_find_valid_gps_provider), ShadowToast.getTextOfLatestToast());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, the attach waits for a fix; simulateLocation hands it 52.52, 13.405, which
        // the peer gets as the strings geolat and geolon.
        attach(R.id.menu_chat_bottom_sheet_location);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        shadowOf(locations).simulateLocation(fix);

        XmppPeer.Received got = peer.receive(15000);
        assertNotNull(got);
        assertEquals("Location", got.text);
        assertEquals("52.52", got.extensions.get("geolat"));
        assertEquals("13.405", got.extensions.get("geolon"));


        // A second location: each row shows its own map and opens its own coordinates.
        attach(R.id.menu_chat_bottom_sheet_location);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        shadowOf(locations).simulateLocation(fix);
        assertNotNull(peer.receive(15000));
        // Rows show five decimals, e.g. 48.8566 as 48.85660. Each frame must hold exactly one
        // child, so the two rows do not share a map.
        assertTrue(AppDriver.waitFor(() -> list().getChildCount() == 2
                && mapText(sentLocation(1)).contains("48.85660, 2.35220"), 5000));
        assertTrue(mapText(sentLocation(0)).contains("52.52000, 13.40500"));
        assertEquals(1, frame(sentLocation(0)).getChildCount());
        assertEquals(1, frame(sentLocation(1)).getChildCount());
        // Each row's map must open on that row's own coordinates: the first shows 52.52000,
        // 13.40500 and the second 48.85660, 2.35220.
        Activity map = openMap(sentLocation(0));
        assertTrue(map instanceof ScreenLocationMap);
        assertTrue(AppDriver.waitFor(() -> mapText(map.findViewById(R.id.screen_location_map_container)).contains("Location 52.52000, 13.40500"), 5000));
        Activity second = openMap(sentLocation(1));
        assertTrue(AppDriver.waitFor(() -> mapText(second.findViewById(R.id.screen_location_map_container)).contains("Location 48.85660, 2.35220"), 5000));
    }

    @Test
    public void receivedLocationShowsOnAMap() throws Exception {
        open();
        // The negative latitude must keep its sign through to the row, as -33.86880.
        peer.sendText(f.me, "Location", "geolat", "-33.8688", "geolon", "151.2093");

        assertTrue(AppDriver.waitFor(() -> row(R.id.cell_chat_incoming_media_location_item_holder) != null
                && mapText(row(R.id.cell_chat_incoming_media_location_item_holder)).contains("-33.86880, 151.20930"), 15000));
        // The first stored message for the peer must have the incoming location type.
        assertEquals(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_LOCATION.getId(), app.fetchMessagesForAddress(f.jid(0)).get(0).getType());
        Activity map = openMap(row(R.id.cell_chat_incoming_media_location_item_holder));
        assertTrue(map instanceof ScreenLocationMap);
        assertTrue(AppDriver.waitFor(() -> mapText(map.findViewById(R.id.screen_location_map_container)).contains("-33.86880, 151.20930"), 5000));
    }

    @Test
    public void walkAndTextShowsTheCameraAndTheLightKeepsItsState() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Walk-and-text and camera-flash support are set before open(), so the chat starts with
        // them in place.
        prefs.edit().putBoolean("pref_key_settings_general_walk_and_text", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        open();
        Camera camera = startPreview();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // Each toggle flips the flash between torch and off and stores "torch" or "off" under the
        // state key; after three clicks it is torch.
        shadowOf(chat).clickMenuItem(R.id.menu_chat_light_toggle);
        assertEquals("torch", prefs.getString("pref_key_settings_general_walk_and_text_state", null));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        shadowOf(chat).clickMenuItem(R.id.menu_chat_light_toggle);
        assertEquals("off", prefs.getString("pref_key_settings_general_walk_and_text_state", null));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        shadowOf(chat).clickMenuItem(R.id.menu_chat_light_toggle);

        // The next chat starts with the torch on.
        chat.finish();
        // A new chat opened after finish must apply the stored state, so its fresh camera starts
        // in torch mode.
        open();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, startPreview().getParameters().getFlashMode());
    }

    /** Plays the host: the preview surface is created and sized; returns the camera the chat opened. */
    private Camera startPreview() throws Exception {
        SurfaceView view = (SurfaceView) chat.findViewById(R.id.screen_chat_camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Stands in for the system: it calls surfaceCreated on each registered callback and then
        // reports a 480 x 800 surface change.
        for (SurfaceHolder.Callback each : holder.getCallbacks()) {
            each.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        // The camera is read from ScreenChat's private mCamera field by reflection, so this helper
        // depends on that field's name.
        Field field = ScreenChat.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(chat);
    }
}
