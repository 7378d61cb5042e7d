/**
 * The game's texts. GameCanvas.parseLevelData fills them from the language file CODE.txt (80
 * lines) when the language is loaded; only the language codes, which name that file and the
 * language's images and glyphs, are held here.
 */
public final class TextStrings {

	/**
	 * One code per language, in languageIndex order: English, French, Italian, German, Spanish.
	 */
	public static final String[] languageCodes = { "en", "fr", "it", "de", "es" };

	public static String yesLabel = "";
	public static String noLabel = "";
	public static String titleText = "";
	public static String soundQuestion = "";
	/**
	 * Stays the literal "" until a language file is read; hideNotify tests for it.
	 */
	public static String pauseMessage = "";
	public static String volumeLabel = "";
	public static String unlockIntro = "";
	public static String aboutText = "";
	public static String[][] stageDescriptions = new String[4][4];
	public static String[] titles = new String[5];
	public static String[] stageNames = new String[16];
	public static String onLabel = "";
	public static String offLabel = "";
	public static String musicLabel = "";
	public static String[] mainMenuItems = new String[8];
	public static String[] pauseMenuItems = new String[4];
	public static String textDialog = "";
	public static String title = "";
	public static String header = "";
	public static String yesPrompt = "";
	public static String noPrompt = "";
	public static String exitQuestion = "";
	public static String[] levelStories = new String[8];
	public static String[] unlockParts = new String[4];
	public static String[] confirmTexts = new String[2];
	public static String text78 = "";
	/**
	 * The letters that name entry cycles through.
	 */
	public static char[] letters = {};
}
