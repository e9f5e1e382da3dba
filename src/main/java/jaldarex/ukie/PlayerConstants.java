/*
 * Holds app-wide playback, playlist, metadata, alarm and timer state as public static fields that
 * any class can read or overwrite directly, with no accessors and nothing that saves the values
 * beyond the running process. In this document, Start reads SONG_PAUSED, Artist_meta and
 * Treck_meta to decide what to show, and writes Number_Sity and clears Artist_meta before opening
 * MainActivity.
 */
package jaldarex.ukie;

import android.os.Handler;

import java.util.ArrayList;

public class PlayerConstants {
	
	public static Handler PROGRESSBAR_HANDLER;
	public static int Seek_MAX;
	public static int Duration_Musik;
	public static boolean Main_On_Off= true;
	
	public static Handler PLAY_PAUSE_HANDLER;
	public static Handler SONG_CHANGE_HANDLER;
	public static Handler PLAY_PAUSE_HANDLER_list;	
	/**
	 * Starts as true, so Start keeps its now-playing strip hidden until some other code sets this
	 * to false.
	 */
	public static boolean SONG_PAUSED = true;
	
	public static boolean SONG_PAUSED_Chart = true;
	public static boolean SONG_PAUSED_plist;
	public static boolean SONG_PAUSED_play_LIST;
	public static boolean SONG_PAUSED_list_like = true;
	public static int Full_elements_Plist;
	public static String Url_Play_List = " ";
	public static boolean SONG_Next_Plist = true;
	public static boolean Random_MY_Player;
	public static boolean Repeate_Full_My_Plist;
	public static boolean Repeate_One_My_Plist;
	public static boolean Prevuie=true;
	public static int List_musik_POSITION;
	public static int List_musik_POSITION_Player;
	public static int Namber_Position;
	public static boolean Video_player;
	public static int video_hight;

	
	public static String Web_URL="";
	public static String fb_URL="";    
	public static ArrayList<String> array__Title_Plauer = new ArrayList<String>();
	public static ArrayList<String> array__Artist_Plauer = new ArrayList<String>();
    public static ArrayList<String> array__URL_Plauer = new ArrayList<String>();
    public static int Player_list;
    public static int Player_Podborka_Namber;
    public static int Player__Namber_Player;
    
    public static ArrayList<String> array_PPODKAST_Title_Plauer = new ArrayList<String>();
	public static ArrayList<String> array_PPODKAST_Artist_Plauer = new ArrayList<String>();
    public static ArrayList<String> array_PPODKAST_URL_Plauer = new ArrayList<String>();  
	

	/**
	 * Start calls equals on Artist_meta, so it must never be null; while it is empty, Start shows
	 * its own default captions in place of these two values.
	 */
	public static String Treck_meta="";  
	public static String Artist_meta="";
	public static String Image_url="";
	public static String Prerol_text="";

	
	//Подборка
	public static ArrayList<String> array_Podborka_Title = new ArrayList<String>();
	public static ArrayList<String> array_Podborka_Artist = new ArrayList<String>();
    public static ArrayList<String> array_Podborka_URL = new ArrayList<String>(); 
    
    public static String Plist_Stream="";
    public static String Podborka_Json_1="";
	public static String Podborka_Json_1_Save="";
	public static String Podborka_Json_2="";
	public static String Podborka_Json_2_Save="";	
	public static String Podborka_Oblochka_Full="";
	public static String Podborka_Oblochka_Full_Save="";
	public static String Text_full="";
	public static String Title_full="";
	
	public static String Name_treck_artist_chart="";
	public static String nameRadio="Ukie";
	public static String nameRadio_loading;
	
	public static String radio_stancion="";
	
	
	/**
	 * Start sets this to 1 from New and to 2 from Chicago just before it opens MainActivity.
	 */
	public static int Number_Sity;
	
	//Пробуждение
	public static int Bydilnik_Hour;
	public static int Bydilnik_Minute;
	public static int Bydilnik_Off_On;	
	public static int Position_alarm;
	public static int akustik;
	public static int night;
	public static int cilaut;



	
	//Таймер
	public static int timer_NUMBER;

}
