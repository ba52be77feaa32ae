package com.selnerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.Formulars;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.MainData;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.QRCode;
import com.selnerix.utils.SignaturePainter;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The delivery-ticket dialog of a form (types delTicket, pumpticket, undef). It shows the form's
 * view HTML; when editable the driver or the receiver signs on a pad, and Send stores the signature
 * in the form, renders the signed print HTML to deltickets/<id>.png and queues the POSTFORM line.
 * createPNG also serves the print and preview buttons of the form list.
 */
public class DialogDelTicket {

	/** The dialog while it is showing, else null (MainActivity drops ticket photos without it). */
	public static Dialog delDialog = null;

	/** Request code of the ticket photo, answered in MainActivity.onActivityResult. */
	public static final int REQUEST_TICKET_PHOTO = 5572;

	/** Form.sigType of a signature made on this device, by signer. */
	public static final int SIGTYPE_RECEIVER = 1;
	public static final int SIGTYPE_DRIVER = 6;
	/** Version of the signature path bytes (3 = with the GPS text, Formulars.MyPath.getPathByts). */
	public static final int PATH_VERSION = 3;
	/** Version of the path bytes that SignaturePainter reads back (no message, MD5 at the end). */
	private static final int PAINTER_PATH_VERSION = 2;

	/** Width in pixels when no printer width is set. */
	private static final int DEFAULT_PRINT_WIDTH = 384;
	/** Wait after the page has loaded before the content height is read, and between retries. */
	private static final int RENDER_DELAY_MS = 300;
	private static final int RENDER_MAX_TRIES = 10;

	/**
	 * Collects the values of the page's first HTML form as "name=value&..." (URL encoded), or null
	 * when the page has no form. Unchecked check boxes give an empty value.
	 */
	private static final String JS_FORM_VALUES = "(function(){var f=document.forms[0];if(!f)return null;var p=[];"
			+ "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];if(!e.name||e.disabled)continue;"
			+ "var t=(e.type||'').toLowerCase();"
			+ "if(t=='submit'||t=='button'||t=='reset'||t=='file'||t=='image')continue;"
			+ "if(t=='radio'&&!e.checked)continue;"
			+ "var v=(t=='checkbox'&&!e.checked)?'':e.value;"
			+ "p.push(encodeURIComponent(e.name)+'='+encodeURIComponent(v));}"
			+ "return p.join('&');})()";

	final Formulars.Form form;
	Dialog dialog = null;
	WebView webView = null;
	SignPad pad = null;
	RadioButton rbDriver = null;
	RadioButton rbReceiver = null;
	EditText etSignerName = null;
	boolean viewOnly = true;
	/** Set by Send: the form stays locked after the dismiss until its POSTFORM line is queued. */
	boolean unlockAfterSend = false;

	private DialogDelTicket(Formulars.Form form) {
		this.form = form;
	}

	/**
	 * A new dialog object for the form. It becomes MainData.lastDelticketDialog, which receives the
	 * codes scanned with request 5575.
	 */
	public static DialogDelTicket getNewDialog(Formulars.Form form) {
		DialogDelTicket dt = new DialogDelTicket(form);
		MainActivity.da.lastDelticketDialog = dt;
		return dt;
	}

	/**
	 * Shows the form. viewOnly only shows the ticket; otherwise an unsigned form can be signed and
	 * sent, and a photo or a code scan can be taken for it.
	 */
	public void openDelTicketDialog(boolean viewOnly) {
		try {
			if (form == null)
				return;
			final MainData da = MainActivity.da;
			this.viewOnly = viewOnly;
			final boolean canSign = !viewOnly && !form.isSign();

			dialog = Tools.getDefaultDialog();
			dialog.setContentView(R.layout.dialog_delticket);

			((TextView) dialog.findViewById(R.id.tvDelTicketTitle)).setText(form.name);

			webView = (WebView) dialog.findViewById(R.id.wvDelTicket);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			webView.setWebViewClient(new TicketWebViewClient());
			webView.loadDataWithBaseURL(form.getPostURLString(), da.fm.getViewHTML(form.id), "text/html", "UTF-8", "");

			LinearLayout llSign = (LinearLayout) dialog.findViewById(R.id.llDelTicketSign);
			rbDriver = (RadioButton) dialog.findViewById(R.id.rbSignDriver);
			rbReceiver = (RadioButton) dialog.findViewById(R.id.rbSignReceiver);
			etSignerName = (EditText) dialog.findViewById(R.id.etSignerName);
			Button bClear = (Button) dialog.findViewById(R.id.bDelTicketClearSign);
			Button bPhoto = (Button) dialog.findViewById(R.id.bDelTicketPhoto);
			Button bScan = (Button) dialog.findViewById(R.id.bDelTicketScan);
			Button bSend = (Button) dialog.findViewById(R.id.bDelTicketSend);
			Button bClose = (Button) dialog.findViewById(R.id.bDelTicketClose);

			if (canSign) {
				pad = new SignPad(dialog.getContext());
				((FrameLayout) dialog.findViewById(R.id.flSignPad)).addView(pad,
						new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// A form that only needs the driver's signature starts with the driver selected.
				if (form.eTicketSig == Constant.ETicketSig.Driver)
					rbDriver.setChecked(true);
				else
					rbReceiver.setChecked(true);
				etSignerName.setText(form.sigName);
			} else {
				llSign.setVisibility(View.GONE);
				bClear.setVisibility(View.GONE);
				bSend.setVisibility(View.GONE);
			}
			if (viewOnly) {
				bPhoto.setVisibility(View.GONE);
				bScan.setVisibility(View.GONE);
			}

			bClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pad != null)
						pad.clear();
				}
			});
			bPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (MainActivity.da.doubcl.isDouble()) return;
						takePhoto();
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
			bScan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (MainActivity.da.doubcl.isDouble()) return;
						MainActivity.da.lastDelticketDialog = DialogDelTicket.this;
						QRCode.requestDelticketQr();
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
			bSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (MainActivity.da.doubcl.isDouble()) return;
						send();
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
			bClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});

			// Server updates of this form wait until the dialog is closed.
			form.LockIncomingMessages();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					try {
						if (delDialog == dialog)
							delDialog = null;
						if (!unlockAfterSend)
							form.UnlockIncomingMessages();
						webView.destroy();
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});

			delDialog = dialog;
			dialog.show();
			Window w = dialog.getWindow();
			if (w != null)
				w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
	}

	/** Closes the dialog, if it is showing. */
	public void close() {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
	}

	/**
	 * A code scanned from this dialog (request 5575). It is checked against the ticket's own codes
	 * (delivery-ticket barcode, order barcode) and reported like the order barcode scan: the raw
	 * text as "qrcode", a match also as "scannedticket", with the qrcode event.
	 */
	public void handleQRCode(String contents) {
		try {
			if (form == null || contents == null)
				return;
			MainData da = MainActivity.da;
			boolean hasCode = !Tools.isEmpty(form.extendedDtBarcode) || !Tools.isEmpty(form.orderBarcode);
			boolean dtMatch = !Tools.isEmpty(form.extendedDtBarcode) && Tools.isQRStringEquals(contents, form.extendedDtBarcode);
			boolean orderMatch = !Tools.isEmpty(form.orderBarcode) && Tools.isQRStringEquals(contents, form.orderBarcode);
			if (orderMatch)
				form.orderBarcodeStatus = 1;
			if (dtMatch || orderMatch)
				da.extra.setValue("scannedticket", form.id);
			da.extra.setValue("qrcode", contents);
			da.sMessages.sendStateMessage(Constant.EventId.qrcode);

			String msg;
			if (!hasCode)
				msg = contents;
			else
				msg = MainActivity.mainActivity.getString((dtMatch || orderMatch) ? R.string.qrcodematch : R.string.qrcodenotmatch);
			Tools.showToast(msg, Toast.LENGTH_LONG);
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
	}

	/**
	 * Ticket photo: the camera writes to StatusAndroid<n>.jpg as for message photos, and
	 * MainActivity sends it under request 5572 with da.lastTicketID = this form.
	 */
	private void takePhoto() throws Exception {
		MainData da = MainActivity.da;
		if (!da.cameraAvailable) {
			Tools.showToast(MainActivity.mainActivity.getString(R.string.notavailable), Toast.LENGTH_SHORT);
			return;
		}
		Intent cInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = Tools.getSimmaFile("StatusAndroid" + (da.photocounter % 3) + ".jpg");
		photo.delete();
		Uri tempUri = FileProvider.getUriForFile(MainActivity.mainActivity.getApplicationContext(),
				MainActivity.mainActivity.getPackageName() + ".fileprovider", photo);
		da.lastCameraPictureUri = Uri.fromFile(photo);
		cInt.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
		da.lastTicketID = form.id;
		MainActivity.mainActivity.startActivityForResult(cInt, REQUEST_TICKET_PHOTO);
	}

	/**
	 * Send: needs a signature. The values of the page's form are taken over first, then the
	 * signature is stored and the ticket is posted.
	 */
	private void send() {
		if (pad == null)
			return;
		if (pad.isEmpty()) {
			Tools.showToast(MainActivity.mainActivity.getString(R.string.dt_signfirst), Toast.LENGTH_SHORT);
			return;
		}
		final boolean receiver = rbReceiver.isChecked();
		final String name = etSignerName.getText().toString().trim();
		webView.evaluateJavascript(JS_FORM_VALUES, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				try {
					applyFormValues(jsResultToString(value));
					sign(receiver, name);
				} catch (Exception ex) {
					Tools.handleException(ex);
				}
			}
		});
	}

	/** The string result of evaluateJavascript (a JSON literal), or null. */
	static String jsResultToString(String value) {
		if (value == null)
			return null;
		try {
			Object o = new JSONTokener(value).nextValue();
			return (o instanceof String) ? (String) o : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes "name=value&..." (URL encoded) into the form: extra_* names into extra, the others into
	 * the post parameters. Parameters the page does not contain keep their value.
	 */
	void applyFormValues(String params) {
		if (params == null || params.length() == 0)
			return;
		MainActivity.da.l.lock();
		try {
			for (String pair : params.split("&")) {
				if (pair.length() == 0)
					continue;
				int pos = pair.indexOf('=');
				String name = Uri.decode(pos >= 0 ? pair.substring(0, pos) : pair);
				String value = pos >= 0 ? Uri.decode(pair.substring(pos + 1)) : "";
				if (name.length() == 0)
					continue;
				if (name.startsWith("extra_"))
					form.extra.setRes(name, value);
				else
					form.postparams.setRes(name, value);
			}
			form.hasChanged = true;
		} finally {
			MainActivity.da.l.unlock();
		}
	}

	/**
	 * Stores the pad's signature in the form (path and PNG as Base64), marks the form as signed by
	 * the chosen signer and waiting for transmission, saves the forms, closes the dialog, renders
	 * the signed ticket and then queues the POSTFORM line.
	 */
	void sign(boolean receiver, String name) throws Exception {
		final MainData da = MainActivity.da;
		final String vehno = da.mainSettings.prof.vehno;
		Formulars.MyPath path = pad.getPath();
		String sig64 = getSignatureBase64(path, vehno);

		if (!receiver && name.length() == 0)
			name = da.curDriverno;
		da.l.lock();
		try {
			form.setSigPath(path, sig64);
			form.signerType = receiver ? Constant.SignerType.Receiver : Constant.SignerType.Driver;
			form.isReceiverSign = receiver;
			form.sigName = name;
			form.sigType = receiver ? SIGTYPE_RECEIVER : SIGTYPE_DRIVER;
			form.sended = true;
			form.setTransmitted(false);
		} finally {
			da.l.unlock();
		}
		da.fm.saveData();
		// A server update held back meanwhile must not overwrite the signature before it is sent.
		unlockAfterSend = true;
		close();

		final String gpsInfo = getGpsInfo();
		createPNG(false, false, false, 0, new Runnable() {
			@Override
			public void run() {
				try {
					da.sMessages.out.add(form.getServerSetFormString(vehno, gpsInfo, PATH_VERSION));
				} catch (Exception ex) {
					Tools.handleException(ex);
				}
				try {
					form.UnlockIncomingMessages();
					da.fm.onFormChanged();
				} catch (Exception ex) {
					Tools.handleException(ex);
				}
			}
		});
	}

	/**
	 * PNG of the signature, Base64: the path bytes read back by SignaturePainter, so the picture
	 * is the one the server gets from the path.
	 */
	String getSignatureBase64(Formulars.MyPath path, String vehno) throws Exception {
		SignaturePainter painter = new SignaturePainter();
		painter.Init(path.getPathByts(vehno, form.id, "", PAINTER_PATH_VERSION));
		Bitmap sig = painter.GetImage();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		sig.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}

	/** "lat,lon,accuracy" of the last position, or "" without one. */
	static String getGpsInfo() {
		Location loc = MainActivity.da.actLocation;
		if (loc == null)
			return "";
		return String.format(Locale.ROOT, "%.6f,%.6f,%.0f", loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
	}

	/**
	 * Renders the form's print HTML off-screen at the printer width into the black-and-white
	 * picture deltickets/<id>.png, then shows it (openPreview) or prints it (print). da.isRendering
	 * is set meanwhile. n counts the attempts to read the page height (callers pass 0). The first
	 * argument has no effect; all callers pass false.
	 */
	public void createPNG(boolean a, boolean openPreview, boolean print, int n) {
		createPNG(a, openPreview, print, n, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	void createPNG(final boolean a, final boolean openPreview, final boolean print, final int n, final Runnable done) {
		final MainData da = MainActivity.da;
		try {
			if (form == null)
				return;
			da.isRendering = true;
			int pw = da.mainSettings.gprof.getPrinterWidth();
			final int width = pw > 0 ? pw : DEFAULT_PRINT_WIDTH;

			// The whole page must be drawn, not only the visible part.
			try {
				WebView.enableSlowWholeDocumentDraw();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
			final WebView wv = new WebView(MainActivity.mainActivity);
			final ViewGroup root = (ViewGroup) MainActivity.mainActivity.findViewById(android.R.id.content);
			// Attached (so that it lays out) but moved out of sight.
			wv.setTranslationX(-2f * width - 100f);
			root.addView(wv, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

			WebSettings ws = wv.getSettings();
			ws.setJavaScriptEnabled(true);
			ws.setUseWideViewPort(false);
			ws.setLoadWithOverviewMode(false);
			ws.setSupportZoom(false);
			// One CSS pixel is one pixel of the picture (devicePrintWidth is given in CSS pixels).
			wv.setInitialScale(100);
			wv.setBackgroundColor(Color.WHITE);
			wv.setWebViewClient(new WebViewClient() {
				boolean finished = false;

				@Override
				public void onPageFinished(WebView view, String url) {
					if (finished)
						return;
					finished = true;
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							renderPage(wv, root, width, openPreview, print, n, done);
						}
					}, RENDER_DELAY_MS);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return true;
				}
			});
			wv.loadDataWithBaseURL(form.getPostURLString(), da.fm.getPrintHTML(form.id), "text/html", "UTF-8", "");
		} catch (Exception ex) {
			da.isRendering = false;
			Tools.handleException(ex);
			if (done != null)
				done.run();
		}
	}

	/**
	 * Draws the loaded page into the picture. While the page has no height yet it tries again,
	 * up to RENDER_MAX_TRIES times.
	 */
	@SuppressWarnings("deprecation")
	private void renderPage(final WebView wv, final ViewGroup root, final int width, final boolean openPreview,
							final boolean print, final int n, final Runnable done) {
		final MainData da = MainActivity.da;
		Bitmap bmp = null;
		File file = null;
		int height = 0;
		try {
			height = (int) Math.ceil(wv.getContentHeight() * wv.getScale());
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
		if (height <= 0 && n + 1 < RENDER_MAX_TRIES) {
			wv.postDelayed(new Runnable() {
				@Override
				public void run() {
					renderPage(wv, root, width, openPreview, print, n + 1, done);
				}
			}, RENDER_DELAY_MS);
			return;
		}
		try {
			if (height > 0) {
				wv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
				wv.layout(0, 0, width, height);
				Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(page);
				c.drawColor(Color.WHITE);
				wv.draw(c);
				bmp = Tools.createBlackAndWhite(page);

				file = Tools.getSimmaFile(form.id + ".png", "deltickets");
				FileOutputStream fos = new FileOutputStream(file, false);
				try {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} finally {
					fos.close();
				}
			}
		} catch (Exception ex) {
			bmp = null;
			Tools.handleException(ex);
		} finally {
			try {
				root.removeView(wv);
				wv.destroy();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
			da.isRendering = false;
		}
		try {
			if (bmp != null) {
				if (openPreview)
					Tools.openBitmap(file);
				if (print)
					MainActivity.startPrinting(bmp, da.mainSettings.gprof);
			}
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
		if (done != null)
			done.run();
	}

	/**
	 * Links and submits inside the ticket page do not navigate: their query is taken into the form.
	 * dialogcontrol=close closes the dialog.
	 */
	private class TicketWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (viewOnly || url == null)
					return true;
				int pos = url.indexOf('?');
				if (pos < 0)
					return true;
				applyFormValues(url.substring(pos + 1).replace("+", "%20"));
				String cmd = form.getResStr("dialogcontrol");
				form.postparams.removeRes("dialogcontrol");
				if ("close".equals(cmd))
					close();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
			return true;
		}
	}

	/**
	 * Signature pad: records the strokes as a Formulars.MyPath (with pressure and timing) and draws
	 * them.
	 */
	static class SignPad extends View {
		private Formulars.MyPath path = new Formulars.MyPath();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignPad(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(3f * context.getResources().getDisplayMetrics().density);
			setBackgroundColor(Color.WHITE);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// The dialog must not scroll while signing.
					if (getParent() != null)
						getParent().requestDisallowInterceptTouchEvent(true);
					path.moveTo(x, y, event.getPressure());
					break;
				case MotionEvent.ACTION_MOVE:
					for (int i = 0; i < event.getHistorySize(); i++)
						path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i));
					path.lineTo(x, y, event.getPressure());
					break;
				case MotionEvent.ACTION_UP:
					path.lineTo(x, y, event.getPressure());
					break;
				default:
					return true;
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
		}

		/** True while no line has been drawn. */
		boolean isEmpty() {
			for (Formulars.PathPoint p : path.pathPoins) {
				if (p.drawLine())
					return false;
			}
			return true;
		}

		void clear() {
			path = new Formulars.MyPath();
			invalidate();
		}

		Formulars.MyPath getPath() {
			return path;
		}
	}
}
