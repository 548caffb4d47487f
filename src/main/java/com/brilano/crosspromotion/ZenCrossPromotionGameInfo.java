package com.brilano.crosspromotion;

/**
 * One promoted game as the game's native side hands it to ZenCrossPromotionMainGameView: its id
 * (reported back on close and download), texts, the URLs of its portrait and landscape images
 * (cached as files named by their MD5) and its store link.
 */
public class ZenCrossPromotionGameInfo
{
   private final int m_id;
   private final String m_name;
   private final String m_description;
   private final String m_image;
   private final String m_imageLandscape;
   private final String m_link;

   public ZenCrossPromotionGameInfo(int id, String name, String description, String image, String imageLandscape, String link)
   {
      m_id = id;
      m_name = name;
      m_description = description;
      m_image = image;
      m_imageLandscape = imageLandscape;
      m_link = link;
   }

   public int getId()
   {
      return m_id;
   }

   public String getName()
   {
      return m_name;
   }

   public String getDescription()
   {
      return m_description;
   }

   public String getImage()
   {
      return m_image;
   }

   public String getImageLandscape()
   {
      return m_imageLandscape;
   }

   public String getLink()
   {
      return m_link;
   }
}
