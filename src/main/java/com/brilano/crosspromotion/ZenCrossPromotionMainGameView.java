/*
 * Shows a full-window popup promoting one game, and the constructor does all the work. It inflates
 * the layout and fills in the game's name, description and images. It then picks one of two button
 * rows depending on whether other games exist, wires the close, download and more-games clicks,
 * and sizes the popup to the activity's decor view before showing it. Images are read from local
 * files whose paths come from ZenUtils.getMd5 of each URL, and the promotion history and every
 * click outcome go through static native methods. Any exception during setup is printed and leaves
 * the popup unshown.
 */
package com.brilano.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilano.thirdparty.R;
import com.brilano.tortanix.ZenUtils;

public class ZenCrossPromotionMainGameView
{
   /**
    * Game being promoted: its id goes to every native call, and the download button opens its
    * link.
    */
   private final ZenCrossPromotionGameInfo m_mainGame;
   private final boolean m_areThereAnyMoreGames;
   /**
    * Assigned near the end of the constructor. The click listeners dereference it, which works
    * because they can only fire after the popup has been shown.
    */
   private PopupWindow m_window = null;
   private Activity m_activity;

   public ZenCrossPromotionMainGameView(final Activity activity, boolean areThereAnyMoreGames, final ZenCrossPromotionGameInfo mainGame,
                                        String downloadButtonImageURL, String moreGamesButtonImageURL,
                                        String downloadButtonText, String moreGamesButtonText)
   {
      m_activity = activity;
      m_areThereAnyMoreGames = areThereAnyMoreGames;
      m_mainGame = mainGame;

      try
      {
         LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // If the activity already holds a view with this id, inflate attaches the layout to it
         // and returns that container; otherwise findViewById gives null and the inflated layout
         // root is returned.
         View layout = inflater.inflate(R.layout.cross_promotion_main_game, (ViewGroup)m_activity.findViewById(R.id.cross_promotion_main_game));

         ZenUtils.setViewSystemUiVisibility(layout);

         // Set the game name.
         TextView gameNameTextView = (TextView)layout.findViewById(R.id.cp_main_game_name_text);
         gameNameTextView.setText(mainGame.getName());
         // Sizes are read as whole pixels and applied in pixel units, so they follow the dimension
         // resources and are not rescaled by the user's font scale.
         gameNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_name_text_font_size));

         // Add the close button listener.
         ImageButton closeButton = (ImageButton)layout.findViewById(R.id.cp_main_game_close_button);
         closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The native side is told the game was closed before the popup goes away.
               informCrossPromotionMainGameClosed(mainGame.getId());
               m_window.dismiss();
            }
         });

         // Set the description text.
         TextView descriptionTextView = (TextView)layout.findViewById(R.id.cp_main_game_description_text);
         descriptionTextView.setText(mainGame.getDescription());
         descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_description_text_font_size));

         // Set the main portrait image.
         ImageView mainGameImageView = (ImageView)layout.findViewById(R.id.cp_main_game_main_image);
         // The file path is derived from the image URL; decodeFile returns null for a missing or
         // unreadable file, which leaves the view blank instead of throwing.
         String mainGameImagePath = ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(m_mainGame.getImage()));
         // This null check lets a layout variant leave out the portrait image view; the landscape
         // view below is handled the same way.
         if(mainGameImageView != null)
         {
            Bitmap bitmap = BitmapFactory.decodeFile(mainGameImagePath);
            mainGameImageView.setImageBitmap(bitmap);
         }

         // Set the main landscape image.
         ImageView LandscapeMainGameImageView = (ImageView)layout.findViewById(R.id.cp_main_game_main_image_land);
         String LandscapeMainGameImagePath = ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(m_mainGame.getImageLandscape()));
         if(LandscapeMainGameImageView != null)
         {
            Bitmap bitmap = BitmapFactory.decodeFile(LandscapeMainGameImagePath);
            LandscapeMainGameImageView.setImageBitmap(bitmap);
         }

         // Get the button layouts, one for having more games and the other one for not having.
         LinearLayout hasMoreGamesLayout = (LinearLayout)layout.findViewById(R.id.cp_main_game_has_more_games_button_layout);
         // Both rows exist in the layout. The branch below that is not taken hides the other row
         // with INVISIBLE, which keeps that row's space reserved.
         LinearLayout hasntMoreGamesLayout = (LinearLayout)layout.findViewById(R.id.cp_main_game_hasnt_more_games_button_layout);

         // Closes this popup first, then asks the native side for the more-games dialog, always
         // passing true.
         View.OnClickListener moreGamesListener = new View.OnClickListener() {
            public void onClick(View v) {
               // Close.
               m_window.dismiss();
               // Show more games.
               showCrossPromotionMoreGamesDialog(true);
            }
         };

         View.OnClickListener downloadListener = new View.OnClickListener() {
            public void onClick(View v) {
               try
               {
                  String url = m_mainGame.getLink();
                  Intent i = new Intent(Intent.ACTION_VIEW);
                  i.setData(Uri.parse(url));
                  // The link is opened first. If no activity can handle it, the exception skips
                  // both the download notification and the dismissal, so the popup stays open.
                  m_activity.startActivity(i);
                  // Inform that the main game has been downloaded.
                  informCrossPromotionMainGameDownloaded(mainGame.getId());
                  // Close.
                  m_window.dismiss();
               }
               catch(Exception e)
               {
                  e.printStackTrace();
               }
            }
         };

         // Get the resources.
         Bitmap downloadButtonBitmap = null;
         Bitmap moreGamesButtonBitmap = null;
         // A null or empty URL leaves the bitmap null, and the button keeps whatever image the
         // layout defines.
         if(downloadButtonImageURL != null && !downloadButtonImageURL.isEmpty())
         {
            downloadButtonBitmap = BitmapFactory.decodeFile(ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(downloadButtonImageURL)));
         }
         if(moreGamesButtonImageURL != null && !moreGamesButtonImageURL.isEmpty())
         {
            moreGamesButtonBitmap = BitmapFactory.decodeFile(ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(moreGamesButtonImageURL)));
         }

         // Has the game that's being promoted here been promoted before?
         boolean hasTheMainGameBeenPromotedBefore = hasAMainGameBeenCrossPromoted(mainGame.getId());

         // Show the download button with the text.
         if(m_areThereAnyMoreGames) // There are other games.
         {
            // Set the more games button click listener.
            ImageButton moreGamesButton = (ImageButton)layout.findViewById(R.id.cp_main_game_hasmg_moregames_button);
            if(moreGamesButtonBitmap != null)
            {
               moreGamesButton.setImageBitmap(moreGamesButtonBitmap);
            }
            moreGamesButton.setOnClickListener(moreGamesListener);

            // Set the more games button text.
            TextView moreGamesButtonTextView = (TextView)layout.findViewById(R.id.cp_main_game_hasmg_moregames_button_text);
            moreGamesButtonTextView.setText(moreGamesButtonText);
            moreGamesButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_hasmg_more_games_button_text_font_size));

            // Set the download button image and click listener.
            ImageButton downloadButton = (ImageButton)layout.findViewById(R.id.cp_main_game_hasmg_download_button);
            // The image is replaced only when both bitmaps loaded. A game already promoted
            // (queried once above) gets the more-games image on its download button; otherwise it
            // gets the download image.
            if(downloadButtonBitmap != null && moreGamesButtonBitmap != null)
            {
               // If the game has not been promoted then show download image, otherwise
               // the more games image.
               downloadButton.setImageBitmap(hasTheMainGameBeenPromotedBefore ? moreGamesButtonBitmap : downloadButtonBitmap);
            }
            downloadButton.setOnClickListener(downloadListener);

            // Set the download button text.
            TextView downloadButtonTextView = (TextView)layout.findViewById(R.id.cp_main_game_hasmg_download_button_text);
            downloadButtonTextView.setText(downloadButtonText);
            downloadButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_hasmg_download_button_text_font_size));

            // Set the correct visibility.
            hasntMoreGamesLayout.setVisibility(View.INVISIBLE);
         }
         else // There are no other games.
         {
            // Set the download button image and click listener.
            ImageButton downloadButton = (ImageButton)layout.findViewById(R.id.cp_main_game_hasntmg_download_button);
            // The no-more-games row has its own button and text ids but follows the same image
            // rule and uses the same download listener.
            if(downloadButtonBitmap != null && moreGamesButtonBitmap != null)
            {
               // If the game has not been promoted then show download image, otherwise
               // the more games image.
               downloadButton.setImageBitmap(hasTheMainGameBeenPromotedBefore ? moreGamesButtonBitmap : downloadButtonBitmap);
            }
            downloadButton.setOnClickListener(downloadListener);

            // Set the download button text.
            TextView downloadButtonTextView = (TextView)layout.findViewById(R.id.cp_main_game_hasntmg_download_button_text);
            downloadButtonTextView.setText(downloadButtonText);
            downloadButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_hasntmg_download_button_text_font_size));

            // Set the correct visibility.
            hasMoreGamesLayout.setVisibility(View.INVISIBLE);
         }

         // Full window size
         int w = m_activity.getWindow().getDecorView().getWidth();
         // Size is read from the decor view at construction, so the popup matches the window as it
         // is laid out at that moment.
         int h = m_activity.getWindow().getDecorView().getHeight();

         // The last argument makes the popup focusable, so it takes key and touch input away from
         // the activity while shown.
         m_window = new PopupWindow(
                 layout,
                 w, h,
                 true
         );

         // No gravity with zero offsets places the popup at the top-left corner, covering the
         // window.
         m_window.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
         // Also make the activity window fullscreen.
         m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                 WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

         ZenUtils.setViewBackPressedSupport(m_window);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Implemented in native code and bound at runtime; each of these receives m_mainGame's id.
    */
   private static native void informCrossPromotionMainGameDownloaded(int id);
   private static native void informCrossPromotionMainGameClosed(int id);
   private static native boolean hasAMainGameBeenCrossPromoted(int id);

   /**
    * Native; the more-games listener is its only caller here and always passes true.
    */
   private static native void showCrossPromotionMoreGamesDialog(boolean isFullscreenCrossPromotion);

}
