package com.selnerix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selnerix.dialog.ActivityQrScan;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs E1-E10: the form list on page 101, opening forms by kind, QR codes, preview rendering with
 * form resources, the debug mail, the form request, the delivery-ticket dialog (photo, scan, sign,
 * POSTFORM, held server updates), the visualisation and the web-view form. Printing (E3) is in
 * com.selnerix.utils.PrintingTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DeliveryTicketTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String unb64(String s) {
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}

	/** The last line the app sent that starts with prefix, without "APP> ". */
	String sent(String prefix) {
		String r = null;
		synchronized (run.serverOut) {
			for (String s : run.serverOut)
				if (s.startsWith("APP> " + prefix)) r = s.substring(5);
		}
		return r;
	}

	int count(String word) {
		int n = 0;
		synchronized (run.serverOut) {
			for (String s : run.serverOut)
				if (s.startsWith("APP> " + word + " ")) n++;
		}
		return n;
	}

	/** Clicks as a user does (the app ignores clicks less than a second apart). */
	void click(View v) throws Exception {
		run.run(1100);
		assertTrue("clickable " + v, v.performClick());
		run.run(300);
	}

	/** The form row showing caption on page 101. */
	View row(String caption) {
		TableLayout t = a.findViewById(R.id.tbDelTicket);
		for (int i = 0; i < t.getChildCount(); i++) {
			View r = t.getChildAt(i);
			if (((TextView) r.findViewById(R.id.tv_Caption)).getText().toString().equals(caption))
				return r;
		}
		return null;
	}

	List<String> captions() {
		List<String> l = new ArrayList<>();
		TableLayout t = a.findViewById(R.id.tbDelTicket);
		for (int i = 0; i < t.getChildCount(); i++)
			l.add(((TextView) t.getChildAt(i).findViewById(R.id.tv_Caption)).getText().toString());
		return l;
	}

	Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The off-screen WebView that renders a ticket picture. */
	WebView renderView() {
		ViewGroup root = a.findViewById(android.R.id.content);
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
		return null;
	}

	/** The activities the app has started since the last call. */
	List<Intent> started() {
		List<Intent> l = new ArrayList<>();
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			l.add(i);
		return l;
	}

	void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The scenario's FORM line of the delivery ticket. */
	static String FORM_DT;

	@Test
	public void formsAndDeliveryTickets() throws Exception {
		String scenario = "src/test/resources/scenarios/deliverytickets.txt";
		for (String l : Files.readAllLines(new File(scenario).toPath(), StandardCharsets.UTF_8))
			if (l.startsWith("FORM DT4711_2,")) FORM_DT = l;
		run.startServer(scenario);
		run.pointProfileAt("127.0.0.1", run.port);
		// An IO box that senses the drum rotations (discharge type impulse).
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", android.content.Context.MODE_PRIVATE).edit()
				.putString("bltiobox", "true").putString("distype", "3").commit();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
		a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		run.run(1000);

		// E7: showing page 101 asks the server for the forms, with the ids and hashes the app has.
		AppRun.swipe(MainActivity.mViewPager, true);
		run.run(500);
		assertEquals("E1 page", 101, MainActivity.mViewPager.getCurrentFragment());
		assertTrue("E7 GETFORMS sent", run.runUntil(run.serverOut, "APP> GETFORMS 4711,", 20000));
		String getForms = sent("GETFORMS");
		assertTrue("E7 ids and hashes: " + getForms, getForms.contains("DT4711_2") && getForms.contains("h-dt") && getForms.endsWith(",1"));

		// E1: one row per form, none for the batch form; the permanent form first, then the current task's ticket (green).
		List<String> caps = captions();
		assertEquals("E1 rows " + caps, 4, caps.size());
		assertEquals("E1 rows: permanent form, current task's form, others", "[Site rules, Delivery ticket 4711/2]", caps.subList(0, 2).toString());
		assertTrue("E1 rows " + caps, caps.contains("Wash-out") && caps.contains("Delivery ticket 4711/1"));
		View cancelled = row("Delivery ticket 4711/1");
		assertEquals("E1 cancelled form dimmed", 0.6f, cancelled.getAlpha(), 0.001f);
		assertEquals("E1 cancelled icon", R.drawable.baseline_do_disturb_white_24dp,
				shadowOf(((ImageView) cancelled.findViewById(R.id.ivSig)).getDrawable()).getCreatedFromResId());
		View dtRow = row("Delivery ticket 4711/2");
		assertEquals("E1 text line", "C25/30, 8 m³", ((TextView) dtRow.findViewById(R.id.tv_text)).getText().toString());
		assertEquals("E1 active form green", 0xFF00FF00, ((TextView) dtRow.findViewById(R.id.tv_Caption)).getCurrentTextColor());
		assertEquals("E1 unsigned digital ticket icon", R.drawable.baseline_phonesign_red_24dp,
				shadowOf(((ImageView) dtRow.findViewById(R.id.ivSig)).getDrawable()).getCreatedFromResId());
		assertEquals("E5 no QR button without codes", View.GONE, row("Wash-out").findViewById(R.id.bQRCodeShow).getVisibility());

		// E5: the QR button shows the delivery ticket's code.
		click(dtRow.findViewById(R.id.bQRCodeShow));
		Dialog qr = dialog();
		assertNotNull("E5 QR dialog", qr);
		assertTrue("E5 header " + AppRun.screenTexts(a), AppRun.screenTexts(a).contains(a.getString(R.string.delticket)));
		assertNotNull("E5 QR picture", ((ImageView) qr.findViewById(R.id.ivQRCode)).getDrawable());
		run.run(300);
		View code = qr.findViewById(R.id.ivQRCode);
		touch(code, MotionEvent.ACTION_DOWN, 200, 100);
		touch(code, MotionEvent.ACTION_UP, 40, 110);
		assertEquals("E5 swipe to the order code", a.getString(R.string.order), ((TextView) qr.findViewById(R.id.tvQRHeader)).getText().toString());
		qr.dismiss();

		// E2 + E9: the visualisation form opens in the visu dialog and reports itself open; a link
		// in the page posts its parameters; the server writes into the page; close parameter closes.
		long end;
		click(row("Wash-out"));
		assertTrue("E9 VISUSTATE open", run.runUntil(run.serverOut, "APP> VISUSTATE 4711,VI4711_1,1,", 20000));
		WebView visu = dialog().findViewById(R.id.wbView);
		assertTrue("E9 page shown", shadowOf(visu).getLastLoadDataWithBaseURL().data.contains("Washed"));
		shadowOf(visu).getWebViewClient().shouldOverrideUrlLoading(visu, "http://127.0.0.1/?washed=1");
		assertTrue("E9 CMD sent", run.runUntil(run.serverOut, "APP> CMD 4711,VI4711_1," + b64("http://127.0.0.1/?washed=1") + ",1,", 20000));
		// E9: a page asking whether the drum has mixed gets "checkdrummix" while it has not (IO box
		// with drum rotation sensing), and the driver is told to mix.
		int cmds = count("CMD");
		shadowOf(visu).getWebViewClient().shouldOverrideUrlLoading(visu, "http://127.0.0.1/?washed=1&checkdrummix1=");
		end = System.currentTimeMillis() + 20000;
		while (count("CMD") <= cmds && System.currentTimeMillis() < end)
			run.run(200);
		String mixUrl = unb64(sent("CMD").split(",")[2]);
		assertTrue("E9 not mixed: " + mixUrl, mixUrl.contains("checkdrummix1=checkdrummix"));
		assertTrue("E9 have to mix shown " + AppRun.screenTexts(a), AppRun.screenTexts(a).contains(a.getString(R.string.havetomix)));
		dialog().dismiss();
		run.serverSend("VISU VI4711_1,div,{{b64:state}},{{b64:Washed OK}}");
		end = System.currentTimeMillis() + 20000;
		while (!String.valueOf(shadowOf(visu).getLastLoadedUrl()).contains("Washed OK") && System.currentTimeMillis() < end)
			run.run(200);
		assertTrue("E9 server text in the page: " + shadowOf(visu).getLastLoadedUrl(),
				shadowOf(visu).getLastLoadedUrl().startsWith("javascript:") && shadowOf(visu).getLastLoadedUrl().contains("Washed OK"));
		shadowOf(visu).getWebViewClient().shouldOverrideUrlLoading(visu, "http://127.0.0.1/?dialogcontrol=close");
		assertTrue("E9 VISUSTATE closed", run.runUntil(run.serverOut, "APP> VISUSTATE 4711,VI4711_1,0,", 20000));
		assertFalse("E9 dialog closed", visu.getRootView().isShown());

		// E2 + E10: the web-view form loads its URL; the delivery-ticket link opens that ticket.
		click(row("Site rules"));
		WebView web = dialog().findViewById(R.id.wbUniversalWebview);
		assertEquals("E10 URL loaded", "http://dispatch.example/rules", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://dispatch.example/Deltickets/Index?Show_Orderno=4711&Show_Taskno=2");
		run.run(300);
		Dialog fromLink = dialog();
		assertNotNull("E10 ticket opened", fromLink);
		assertEquals("E10 ticket of 4711/2", "Delivery ticket 4711/2", ((TextView) fromLink.findViewById(R.id.tvDelTicketTitle)).getText().toString());
		// E8: a server update of a form open for editing waits until the dialog is closed.
		run.serverSend(FORM_DT.replace("C25/30, 8 m³}}", "C25/30, 8 m³, pump 36 m}}"));
		assertTrue(run.runUntil(run.serverOut, "SRV< FORM DT4711_2", 20000));
		run.run(1000);
		assertEquals("E8 update held", "C25/30, 8 m³", MainActivity.da.fm.getForm("DT4711_2").text);
		click(fromLink.findViewById(R.id.bDelTicketClose));
		assertEquals("E8 update applied", "C25/30, 8 m³, pump 36 m", MainActivity.da.fm.getForm("DT4711_2").text);

		// E2 + E4: without a printer the row and the view button open the ticket read-only.
		click(dtRow.findViewById(R.id.bPrintDelTicket));
		Dialog view = dialog();
		assertNotNull("E4 ticket shown", view);
		assertEquals("E4 read-only: no Send", View.GONE, view.findViewById(R.id.bDelTicketSend).getVisibility());
		WebView vw = view.findViewById(R.id.wvDelTicket);
		assertTrue("E4 view HTML with the post values", shadowOf(vw).getLastLoadDataWithBaseURL().data.contains("value=\"8\""));
		click(view.findViewById(R.id.bDelTicketClose));

		// E4 + form resources: a long press on the view button renders the print template with the
		// form's values and the server's resources into the ticket picture.
		run.run(1100);
		dtRow.findViewById(R.id.bPrintDelTicket).performLongClick();
		WebView rv = renderView();
		assertNotNull("E4 rendering", rv);
		String printed = shadowOf(rv).getLastLoadDataWithBaseURL().data;
		assertTrue("E4 print template filled: " + printed, printed.contains("8 m³ C25/30") && printed.contains("Plant North, Gravel Road 3"));
		assertTrue("E4 no signature yet: " + printed, printed.contains("base64,R0lGODlh"));
		shadowOf(rv).getWebViewClient().onPageFinished(rv, "http://127.0.0.1/");
		end = System.currentTimeMillis() + 20000;
		while (MainActivity.da.isRendering && System.currentTimeMillis() < end)
			run.run(200);
		assertFalse("E4 rendering finished", MainActivity.da.isRendering);
		assertTrue("E4 render view removed", renderView() == null);

		// E2 + E8: the edit button opens the ticket for signing; the receiver signs, changes a value
		// of the page and sends: the form is signed and POSTFORM goes to the server, whose OK marks
		// it transmitted.
		click(dtRow.findViewById(R.id.bEdit));
		Dialog edit = dialog();
		assertEquals("E8 Send shown", View.VISIBLE, edit.findViewById(R.id.bDelTicketSend).getVisibility());
		click(edit.findViewById(R.id.bDelTicketSend));
		assertEquals("E8 no signature yet", a.getString(R.string.dt_signfirst), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// E8: a photo of the ticket: the camera is started for it and its result reported with the ticket id.
		click(edit.findViewById(R.id.bDelTicketPhoto));
		org.robolectric.shadows.ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("E8 camera", android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		assertEquals("E8 photo request", 5572, cam.requestCode);
		AppRun.cameraWrites(cam.intent, 640, 480);
		shadowOf(a).receiveResult(cam.intent, android.app.Activity.RESULT_OK, new Intent());
		assertTrue("E8 photo of the ticket", run.runUntil(run.serverOut, "APP> PHOTO 4711,", 20000));
		assertEquals("E8 ticket id", "DT4711_2", sent("PHOTO").split(",")[2]);
		assertEquals("E8 picture", 640, AppRun.photoSent(run.serverOut).getWidth());
		// E8: a scanned code is checked against the ticket's codes and reported.
		started();
		click(edit.findViewById(R.id.bDelTicketScan));
		List<Intent> scans = started();
		assertTrue("E8 scanner " + scans, scans.stream().anyMatch(x -> x.getComponent() != null
				&& x.getComponent().getClassName().equals(ActivityQrScan.class.getName()) && x.getIntExtra("requestcode", 0) == 5575));
		a.handleQrCode("DT-4711-2", 5575);
		assertEquals("E8 code matches", a.getString(R.string.qrcodematch), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue("E8 scan reported", run.runUntil(run.serverOut, ",qrcode,", 20000));
		String extras = unb64(sent("SETSTATE 4711,0,qrcode,").split(",", -1)[17]);
		assertTrue("E8 scanned ticket: " + extras, extras.contains("scannedticket=DT4711_2") && extras.contains("qrcode=DT-4711-2"));
		FrameLayout padFrame = edit.findViewById(R.id.flSignPad);
		View pad = padFrame.getChildAt(padFrame.getChildCount() - 1);
		touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
		touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
		touch(pad, MotionEvent.ACTION_MOVE, 100, 25);
		touch(pad, MotionEvent.ACTION_UP, 120, 30);
		((android.widget.EditText) edit.findViewById(R.id.etSignerName)).setText("R. Receiver");
		WebView ew = edit.findViewById(R.id.wvDelTicket);
		click(edit.findViewById(R.id.bDelTicketSend));
		shadowOf(ew).getLastEvaluatedJavascriptCallback().onReceiveValue("\"qty=7.5&remark=left%20gate\"");
		run.run(300);
		assertFalse("E8 dialog closed", edit.isShowing());
		WebView sr = renderView();
		assertNotNull("E8 signed ticket rendered", sr);
		assertTrue("E8 signed print HTML: " + shadowOf(sr).getLastLoadDataWithBaseURL().data,
				shadowOf(sr).getLastLoadDataWithBaseURL().data.contains("7.5 m³"));
		assertTrue("E8 signature picture in the ticket", shadowOf(sr).getLastLoadDataWithBaseURL().data.contains("base64,iVBORw0KGgo"));
		shadowOf(sr).getWebViewClient().onPageFinished(sr, "http://127.0.0.1/");
		assertTrue("E8 POSTFORM sent", run.runUntil(run.serverOut, "APP> POSTFORM 4711,DT4711_2,", 30000));
		String[] post = sent("POSTFORM").substring("POSTFORM ".length()).split(",", -1);
		String url = unb64(post[2]);
		assertTrue("E8 posted values: " + url, url.contains("qty=7.5") && url.contains("remark=left+gate") && url.contains("product=C25%2F30"));
		assertTrue("E8 signature path sent", post[4].length() > 20);
		assertEquals("E8 signed by the receiver", "11", post[5]);
		assertEquals("E8 signer name", "R. Receiver", unb64(post[6]));
		end = System.currentTimeMillis() + 20000;
		while (MainActivity.da.fm.getForm("DT4711_2").isWaitingForTransmit() && System.currentTimeMillis() < end)
			run.run(200);
		run.run(300);
		dtRow = row("Delivery ticket 4711/2");
		assertTrue("E8 signed", MainActivity.da.fm.getForm("DT4711_2").isSign());
		assertFalse("E8 transmitted after the OK", MainActivity.da.fm.getForm("DT4711_2").isWaitingForTransmit());
		assertEquals("E8 signed icon", R.drawable.baseline_phonesign_green_24dp,
				shadowOf(((ImageView) dtRow.findViewById(R.id.ivSig)).getDrawable()).getCreatedFromResId());

		// E4: for a signed ticket the stored picture (deltickets/<id>.png, written by the rendering on
		// a device; Robolectric's WebView has no height, so the test stores one) is shown.
		android.graphics.Bitmap stored = android.graphics.Bitmap.createBitmap(384, 60, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream fo = new java.io.FileOutputStream(com.selnerix.statusandroid.Tools.getSimmaFile("DT4711_2.png", "deltickets"))) {
			stored.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo);
		}
		run.run(1100);
		dtRow.findViewById(R.id.bPrintDelTicket).performLongClick();
		run.run(300);
		assertNull("E4 no new rendering", renderView());
		View picture = dialog().findViewById(R.id.customImageVIew1);
		assertNotNull("E4 stored picture shown", picture);
		dialog().dismiss();

		// E6: in debug mode (DiagnosticsTest turns it on as a user does) a long press on a row
		// mails the print HTML.
		MainActivity.da.debugMode = true;
		started();
		dtRow.performLongClick();
		AlertDialog ask = (AlertDialog) dialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.run(300);
		Intent mail = started().stream().filter(x -> Intent.ACTION_CHOOSER.equals(x.getAction())).findFirst().orElse(null);
		assertEquals("E6 chooser", Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		File html = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue("E6 print HTML attached", new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("Plant North, Gravel Road 3"));
		ask.dismiss();

		// E7: in delivery-ticket mode the pager is held on page 101 and the forms are asked for again.
		AppRun.swipe(MainActivity.mViewPager, false);
		run.run(1000);
		assertEquals("E7 page left", 102, MainActivity.mViewPager.getCurrentFragment());
		int n = count("GETFORMS");
		run.serverSend("DELTICKETMODE 1");
		end = System.currentTimeMillis() + 20000;
		while (count("GETFORMS") <= n && System.currentTimeMillis() < end)
			run.run(200);
		assertEquals("E7 held on page 101", 101, MainActivity.mViewPager.getCurrentFragment());
		assertTrue("E7 forms asked for again", count("GETFORMS") > n);
		// E1: a form whose cancelled field is empty is read as not cancelled.
		run.serverSend(FORM_DT.replace("FORM DT4711_2,", "FORM DT4711_3,").replace(",0,0,0,h-dt", ",0,,0,h-dt"));
		assertTrue("E1 form with an empty cancelled field", run.runUntil(() -> MainActivity.da.fm.getForm("DT4711_3") != null, 20000));
	}
}
