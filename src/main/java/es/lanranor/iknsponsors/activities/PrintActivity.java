/*
 * Builds an A4 visitor credential image in the background and hands it to an external print app.
 * onCreate starts CredentialsGenerator. Its onPreExecute reads the event and visitor ids from the
 * launching intent and loads the event. Its doInBackground draws a top panel holding two copies of
 * a badge (heading, Code 128 barcode, visitor id) above the event's help image. onPostExecute
 * shows the page in credentialsImage, saves it through FileUtils and calls printTicket, which the
 * floating button also calls.
 */
package es.lanranor.iknsponsors.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.utils.FileUtils;

public class PrintActivity extends AppCompatActivity {
	public ImageView credentialsImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print);

		// Kept as a field so the background task can show the finished bitmap; it is assigned
		// here, before the task is started below.
		credentialsImage = (ImageView) findViewById(R.id.credentialsImage);
		
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.printer);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				printTicket();
			}
		});
		
		(new CredentialsGenerator()).execute("");
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Opens an external print app by its explicit component name. If that app is not installed,
	 * the user is told so. The image is passed as a file URI inside the images directory.
	 */
	public void printTicket() {
		final Intent printIntent = new Intent(Intent.ACTION_VIEW);
		printIntent.setClassName("com.brother.mfc.brprint","com.brother.mfc.brprint.v2.ui.webprint.IntentActivity");
		// The print app gets a path, not the bitmap, so it reads whatever preview.jpg holds when
		// it opens; onPostExecute calls this only after FileUtils.saveResultBitmap.
		String uriStr = "file://" + FileUtils.getImagesDir() + "preview.jpg";
		printIntent.setType("image/jpeg");
		printIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriStr));

		// FLAG_ACTIVITY_NEW_TASK lets the print app run in its own task instead of on top of this
		// activity's stack.
		printIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(printIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No está instalada la aplicación de impresión", Toast.LENGTH_LONG).show();
		}
	}
	
	//-----------------------------------------------------------------------------------------------------
	//                                Background Thread Classes
	//-----------------------------------------------------------------------------------------------------
	
	private class CredentialsGenerator extends AsyncTask<String, Void, String> {
		/**
		 * Shared between doInBackground, which draws into it, and onPostExecute, which shows and
		 * saves it.
		 */
		Bitmap a4Bitmap;
		/**
		 * Read from the intent in onPreExecute; it is both encoded in the barcode and printed
		 * under it.
		 */
		String visitorId;
		/**
		 * Null when the database has no event for the id; the lower three quarters of the page
		 * then stay white.
		 */
		ManagedEvent selectedManagedEvent;
		
		// A4 image size in pixels at 150 dpi
		int widthA4 = 1240;
		int heightA4 = 1754;
		
		int margin = 0;
		/**
		 * Computed once when the task is built, from the field values above; with margin 0 the
		 * printable area is the whole 1240 x 1754 page.
		 */
		int printableWidth = widthA4 - margin * 2;
		int printableHeight = heightA4 - margin * 2;
		
		/**
		 * The encoder is asked for exactly this size, and the pixel loop in generateBarcode copies
		 * exactly this many columns and rows.
		 */
		int barcodeWidth = 300;
		int barcodeHeight = 100;
		
		/**
		 * Runs on the UI thread before doInBackground, so the intent extras and the database
		 * lookup are ready when drawing starts.
		 */
		protected void onPreExecute() {
			final ManagedEventsDatabaseHandler managedEventsDBH = new ManagedEventsDatabaseHandler();
			String eventId = getIntent().getStringExtra("eventId");
			visitorId = getIntent().getStringExtra("visitorId");
			selectedManagedEvent = managedEventsDBH.getManagedEvent(eventId);
		}
		
		protected String doInBackground(final String... args) {
			// Set up the credentials image
			a4Bitmap = Bitmap.createBitmap(widthA4, heightA4, Bitmap.Config.ARGB_8888);
			// The top panel is one quarter of the page tall: 1754 / 4 = 438 rows by 1240 columns.
			// Each badge is half that width, 620 x 438.
			Bitmap panelBitmap = Bitmap.createBitmap(printableWidth, printableHeight / 4, Bitmap.Config.ARGB_8888);
			Bitmap badgeBitmap = Bitmap.createBitmap(printableWidth / 2, printableHeight / 4, Bitmap.Config.ARGB_8888);
			Canvas panelCanvas = new Canvas(panelBitmap);
			Canvas badgeCanvas = new Canvas(badgeBitmap);
			Canvas a4Canvas = new Canvas(a4Bitmap);
			// White background first, so any area not covered by the panel or the help image
			// prints blank. At ARGB_8888 this page takes 1240 x 1754 x 4 = 8,699,840 bytes.
			a4Bitmap.eraseColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
			
			Paint paint = new Paint();
			paint.setTextSize(30);
			
			// Heading at x 50, with its baseline 200 pixels down the badge.
			badgeCanvas.drawText("Datos visitante", 50, 200, paint);
			
			// Draw the barcode and centers it
			final Bitmap barcode = generateBarcode();
			// Centres the 300-pixel barcode in the 620-pixel badge: 1240 / 4 - 300 / 2 = 160, so
			// it spans x 160 to 460 and rows 250 to 350.
			int barcodeX = (printableWidth / 4) - (barcodeWidth / 2);
			int barcodeY = 250;
			badgeCanvas.drawBitmap(barcode, barcodeX, barcodeY, null);
			
			// Draw the text and centers it
			paint.setTextSize(24);
			// Same centring for the id text, using its measured width at size 24.
			int textX = (int)((printableWidth / 4) - (paint.measureText(visitorId) / 2));
			// Baseline one line height (descent minus ascent) below the barcode's bottom edge at
			// 250 + 100 = 350, so the text sits under the bars.
			int textY = (int)(barcodeHeight + 250 + paint.descent() - paint.ascent());
			badgeCanvas.drawText(visitorId, textX, textY, paint);
			
			if (selectedManagedEvent != null) {
				// The help image is found by event id, as <id>_help.jpg in the images directory.
				String helpFileName = selectedManagedEvent.id + "_help.jpg";
				// Stretched without filtering to 1240 x 1315 (1754 * 3 / 4 with integer division)
				// and placed right under the panel at y 438, so it ends at row 1753.
				Bitmap eventPanelBitmap = Bitmap.createScaledBitmap(FileUtils.getImage("file://" + FileUtils.getImagesDir() + helpFileName), printableWidth, printableHeight * 3 / 4, false);
				a4Canvas.drawBitmap(eventPanelBitmap, margin, margin + printableHeight / 4, null);
			}
			
			// The same badge is drawn into both halves of the panel, giving two identical copies
			// side by side.
			panelCanvas.drawBitmap(badgeBitmap, 0, 0, null);
			panelCanvas.drawBitmap(badgeBitmap, printableWidth / 2, 0, null);
			
			// A 2-pixel vertical divider at x 619 splits the halves; each 620 x 2 horizontal line
			// sits at y 435, three rows above the panel's bottom.
			panelCanvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.vertical_line), 2, printableHeight / 4, false), printableWidth / 2 - 1, 0, null);
			Bitmap line = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.horizontal_line);
			panelCanvas.drawBitmap(Bitmap.createScaledBitmap(line, printableWidth / 2, 2, false), 0, printableHeight / 4 - 3, null);
			panelCanvas.drawBitmap(Bitmap.createScaledBitmap(line, printableWidth / 2, 2, false), printableWidth / 2, printableHeight / 4 - 3, null);
			
			// The panel goes onto the page last, at the top-left corner because margin is 0.
			a4Canvas.drawBitmap(panelBitmap, margin, margin, null);
			
			// Always this marker; onPostExecute acts only when the result matches it.
			return "Executed";
		}

		@Override
		protected void onPostExecute(final String result) {
			if (result.compareTo("Executed") == 0) {
				// Runs on the UI thread, so the ImageView can be touched here. The image is saved
				// before printTicket, so the print app reads the new file.
				credentialsImage.setImageBitmap(a4Bitmap);
				credentialsImage.setVisibility(View.VISIBLE);
				FileUtils.saveResultBitmap(a4Bitmap);
				printTicket();
			}
		}

		@Override
		protected void onProgressUpdate(final Void... values) { }
		
		/**
		 * Returns null if the encoder throws WriterException; otherwise each of the 300 x 100
		 * matrix cells becomes one black or white pixel.
		 */
		public Bitmap generateBarcode() {
			Bitmap bitmap;
			
			Code128Writer codeWriter = new Code128Writer();
			try {
				// The id goes through Uri.encode before encoding, so the bars hold the escaped
				// form while the text below shows the raw id.
				BitMatrix bitMatrix = codeWriter.encode(Uri.encode(visitorId, "utf-8"), BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight);
				bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
				for (int x = 0; x < barcodeWidth; x++) {
					for (int y = 0; y < barcodeHeight; y++) {
						bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
					}
				}
			} catch (WriterException ex) {
				ex.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}
	}
}
