/*
 * Runs settings flows against the shared API server and an upload server started for the class,
 * whose host reaches the app through the qiju.upload.host system property. The avatar tests chain
 * picture, which writes a blue PNG under the cache folder, with cropAndSave, which runs
 * ImageCropActivity and returns the intent it starts; ImageCropResultActivity, built from that
 * intent, uploads the crop and stores it as the user's avatar. The other tests cover nickname
 * changes, the push token with logout, feedback, corporate mail binding and the image folder
 * picker. upload.refuseWith switches upload failures on and off, so the refusing test resets it in
 * finally for the tests after it.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.LoginFlowTest.loggedIn;
import static com.iqiyi.openqiju.ui.activity.LoginFlowTest.startedOf;
import static com.iqiyi.openqiju.ui.activity.LoginFlowTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;
import stubs.upload.UploadServer;

/** The settings drawer, the profile and the avatar chain (from the picked folder) against the stand-in API and upload servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class SettingsFlowTest {

    private static ApiServer server;
    private static UploadServer upload;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ApiServer.shared();
        upload = new UploadServer();
        // Set once for the class, before any screen is built that uploads.
        System.setProperty("qiju.upload.host", upload.host());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A 64 x 48 picture at this path under the cache folder. */
    private static File picture(String path) throws Exception {
        // A 64 x 48 solid blue PNG; the blue is what the folder cover check below looks for.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context().getCacheDir(), path);
        // Creates the nested folders, such as DCIM/Camera, that the path names.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The crop screen, as the image grid opens it for a picked picture, saves the crop and opens the upload. */
    private static Intent cropAndSave() throws Exception {
        Intent crop = new Intent(context(), ImageCropActivity.class).putExtra("imagePath", picture("picked.png").getAbsolutePath());
        ImageCropActivity screen = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
        // Completing the crop saves it and starts the result screen, whose intent is returned once
        // it appears.
        screen.findViewById(R.id.tv_complete).performClick();
        Intent[] next = new Intent[1];
        waitFor("crop saved", () -> (next[0] = startedOf(screen, ImageCropResultActivity.class)) != null);
        return next[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the device's bitmap decoding, as the start command runs it
    public void aCroppedPictureIsUploadedAndBecomesTheAvatar() throws Exception {
        UserInfo user = loggedIn("13706040001");
        // null makes the upload server accept uploads.
        upload.refuseWith(null);
        Intent result = cropAndSave();
        // Path of the saved crop, whose bytes must equal what the upload server stored.
        String saved = result.getStringExtra("avatarSavedPath");
        ImageCropResultActivity screen = Robolectric.buildActivity(ImageCropResultActivity.class, result).setup().get();
        waitFor("avatar set", screen::isFinishing);

        String avatar = server.userById(user.getUserId()).avatar;
        assertArrayEquals(Files.readAllBytes(new File(saved).toPath()), upload.file(avatar));
        assertEquals("file://" + saved, QijuApp.getUserInfo().getAvatar());
    }

    @Test
    public void aRefusedUploadOffersToSendAgain() throws Exception {
        UserInfo user = loggedIn("13706040002");
        // Uploads are refused with this code until the finally block below resets them, so later
        // tests upload normally.
        upload.refuseWith("A00001");
        try {
            ImageCropResultActivity screen = Robolectric.buildActivity(ImageCropResultActivity.class, cropAndSave())
                    .setup().get();
            waitFor("refused", () -> screen.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
            String message = null;
            // Scans every dialog shown so far and keeps the text of the last one still showing a
            // confirm message.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = dialog.findViewById(R.id.dialog_confirm_tv_message);
                if (dialog.isShowing() && text != null) {
                    message = text.getText().toString();
                }
            }
            assertEquals(screen.getString(R.string.qiju_hint_upload_avatar_fail_dialog_desc), message);
            // After a refused upload the user's avatar on the server stays empty and the screen
            // stays open.
            assertEquals("", server.userById(user.getUserId()).avatar);
            assertFalse(screen.isFinishing());
        } finally {
            upload.refuseWith(null);
        }
    }

    @Test
    public void aNewNicknameReachesTheServerAndTheDrawer() throws Exception {
        UserInfo user = loggedIn("13706040003");
        ModifyUserInfoActivity profile = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
        assertFalse(profile.findViewById(R.id.btn_confirm).isEnabled());   // until a nickname is typed
        ((TextView) profile.findViewById(R.id.et_input_nickname)).setText("Ann");
        profile.findViewById(R.id.btn_confirm).performClick();
        waitFor("profile saved", profile::isFinishing);
        // The profile screen's confirm sends the typed nickname to the server.
        assertEquals("Ann", server.userById(user.getUserId()).nickname);

        // The rename screen starts from the current name and replaces it through its menu button.
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class,
                new Intent(context(), RenameActivity.class).putExtra("name", "Ann")).setup().get();
        ((TextView) rename.findViewById(R.id.et_rename)).setText("Ann Lee");
        rename.findViewById(R.id.tv_menu).performClick();
        waitFor("renamed", rename::isFinishing);
        assertEquals("Ann Lee", server.userById(user.getUserId()).nickname);

        // The agreement flag is set to false before the home screen is built; the home drawer then
        // shows the latest nickname.
        UserPrefs.setAgreementAccepted(context(), false);
        PortActivity home = Robolectric.buildActivity(PortActivity.class).setup().get();
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.tv_name_edit)).getText().toString());
    }

    @Test
    public void pushOffUnregistersTheTokenAndLogoutForgetsTheLogin() throws Exception {
        UserInfo user = loggedIn("13706040004");
        final Object[] answer = new Object[1];
        // Registers a token through the API; the callback stores "ok" or the error code, so the
        // wait ends on either outcome and the token assertion then decides.
        ContactApi.registerPushToken(context(), user.getUserId(), user.getAuthCookie(), "device", "token-1", 1,
                new UIUtils.UIResponseCallback2<Object>() {
                    @Override
                    public void uiCallback(Context c, Object data) {
                        answer[0] = "ok";
                    }

                    @Override
                    public void uiCallbackError(Context c, String code, String msg) {
                        answer[0] = code;
                    }
                });
        waitFor("registered", () -> answer[0] != null);
        assertEquals("token-1", server.userById(user.getUserId()).pushToken);

        UserPrefs.setAgreementAccepted(context(), false);
        PortActivity home = Robolectric.buildActivity(PortActivity.class).setup().get();
        ToggleButton push = home.findViewById(R.id.tb_notification);
        assertTrue(push.isChecked());
        // The toggle is marked pressed, as a finger marks it, before the click that turns push
        // off.
        push.setPressed(true);
        push.performClick();
        // Turning push off must clear the server's token and the local push preference.
        waitFor("unregistered", () -> server.userById(user.getUserId()).pushToken == null);
        assertFalse(UserPrefs.isPushEnabled(context()));

        home.findViewById(R.id.btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out asks for confirmation; only the dialog's positive button clears the login.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored login is cleared: user id 0 and an empty auth cookie.
        assertEquals(0, UserPrefs.getUserId(context()));
        assertEquals("", UserPrefs.getAuthCookie(context()));
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the next start stays logged out
        QijuApp.setUserInfo(new UserInfo());
        Robolectric.buildActivity(PortActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(QijuApp.isLoggedIn());
        assertEquals(0, QijuApp.getUserInfo().getUserId());
    }

    @Test
    public void sentFeedbackReachesTheServer() throws Exception {
        UserInfo user = loggedIn("13706040006");
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.et_feedback)).setText("The pad needs a bigger font");
        screen.findViewById(R.id.btn_feekback_send).performClick();
        waitFor("sent", screen::isFinishing);
        // The server's feedback list must hold an entry with this user's id and the typed message.
        assertTrue(server.feedback.stream().anyMatch(f -> f.optLong("userId") == user.getUserId()
                && "The pad needs a bigger font".equals(f.optString("message"))));
    }

    @Test
    public void aCorporateMailIsBoundOnlyWithItsCode() throws Exception {
        UserInfo user = loggedIn("13706040005");
        UserPrefs.setAgreementAccepted(context(), false);
        ActivityController<PortActivity> home = Robolectric.buildActivity(PortActivity.class).setup();
        TextView mail = home.get().findViewById(R.id.tv_mail);
        // Before binding, the drawer's mail row offers to open the mail service.
        assertEquals(home.get().getString(R.string.qiju_hint_settings_open_mail), mail.getText().toString());
        CorpServiceActivity corp = Robolectric.buildActivity(CorpServiceActivity.class).setup().get();
        ((TextView) corp.findViewById(R.id.et_email)).setText("ann@corp.example");
        ((TextView) corp.findViewById(R.id.et_name)).setText("Ann");
        corp.findViewById(R.id.btn_email_send).performClick();
        // The server records the code sent to the mail address under the mail: prefix.
        waitFor("mail code sent", () -> server.codeSentTo("mail:", "ann@corp.example") != null);
        String code = server.codeSentTo("mail:", "ann@corp.example");
        TextView codeInput = corp.findViewById(R.id.et_email_code);
        // The code input becomes usable once the mail field is hidden.
        waitFor("code step", () -> corp.findViewById(R.id.et_email).getVisibility() == View.GONE);

        // Picks a code that differs from the sent one: a sent 0000 gets 1111, and any other code
        // gets 0000.
        codeInput.setText(code.equals("0000") ? "1111" : "0000");
        corp.findViewById(R.id.btn_email_confirm).performClick();
        // A wrong code is shown as the input's hint, and the mail stays unbound on the server.
        waitFor("refused", () -> corp.getString(R.string.qiju_hint_corp_code_err).equals(String.valueOf(codeInput.getHint())));
        assertEquals("", server.userById(user.getUserId()).email);

        codeInput.setText(code);
        corp.findViewById(R.id.btn_email_confirm).performClick();
        waitFor("bound", () -> "ann@corp.example".equals(QijuApp.getUserInfo().getEmail()));
        assertEquals("ann@corp.example", server.userById(user.getUserId()).email);
        // A successful bind uses up the code on the server.
        assertNull(server.codeSentTo("mail:", "ann@corp.example"));
        // Pausing and resuming the home screen refreshes the mail row, which then offers to cancel
        // the binding.
        home.pause().resume();
        assertEquals(home.get().getString(R.string.qiju_hint_settings_cancel_mail), mail.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the device's bitmap decoding, as the start command runs it
    public void eachImageFolderShowsItsNameAndFirstPictureAndOpensThatFolder() throws Exception {
        String camera = picture("DCIM/Camera/a.png").getPath();
        String pictures = picture("Pictures/b.png").getPath();
        // Every media query returns the same two images, in DCIM/Camera and Pictures, with the
        // Camera one newer by date_modified.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor images = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "date_modified", "mime_type"});
                images.addRow(new Object[]{1, camera, "a.png", 2, "image/png"});
                images.addRow(new Object[]{2, pictures, "b.png", 1, "image/png"});
                return images;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        MultiImageDirActivity dirs = Robolectric.buildActivity(MultiImageDirActivity.class).setup().get();
        ListView folders = dirs.findViewById(R.id.lv_multi_image_dir);
        // The two pictures sit in different folders, so the list shows two folders.
        waitFor("folders", () -> folders.getAdapter().getCount() == 2);
        View camerasRow = folders.getAdapter().getView(0, null, folders);
        assertEquals("Camera", ((TextView) camerasRow.findViewById(R.id.tv_dir_name)).getText().toString());
        ImageView cover = camerasRow.findViewById(R.id.sv_multiimage_img);
        waitFor("cover", () -> {
            Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
            // A blue centre pixel shows that the folder's own picture was decoded and drawn as its
            // cover.
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.BLUE;   // not the placeholder
        });
        folders.performItemClick(null, 1, 1);   // the Camera folder comes first
        MultiImageSelectActivity images = Robolectric.buildActivity(MultiImageSelectActivity.class,
                shadowOf(dirs).getNextStartedActivity()).setup().get();
        TextView title = images.findViewById(R.id.tv_title);
        // The picked folder's name becomes the image screen's title.
        waitFor("the folder", () -> "Pictures".equals(title.getText().toString()));
    }
}
