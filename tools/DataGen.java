/*
 * DataGen - writes every data file of the game (see README "Data").
 *
 *   mvn -q -o compile
 *   java -cp target/classes tools/DataGen.java src/main/resources
 *
 * All content below is new, written for this build. The output is deterministic (same bytes on
 * every run). The three Cipher files are masked with the game's own Cipher.xorWithKey, called
 * through reflection, so target/classes must be on the class path.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public class DataGen {

    // =============================================================================================
    // Content
    // =============================================================================================

    /** tek.bin: index, text; every other index of the 70 is "". */
    static final Object[] TEK = {
        1, " xuất hiện!", 2, "Chiến đấu bắt đầu!", 3, "Chạy trốn thất bại!", 10, "Tấn công",
        11, "Kỹ năng", 12, "Vật phẩm", 13, "Chạy trốn", 14, "Tạm dừng", 15, "Nhấn 5 để tiếp tục",
        16, "Đội ngũ", 17, "Vật phẩm", 18, "Hệ thống", 19, "Trang bị", 20, "Trạng thái", 21, "Kỹ năng",
        22, "Nhật ký", 23, "Lưu", 24, "Tải", 25, "Âm thanh", 26, "Thoát", 28, "Vũ khí", 29, "Áo giáp",
        30, "Phụ kiện", 31, "Tháo ra", 32, "Có", 33, "Hủy bỏ", 34, "Ô lưu 1", 35, "Ô lưu 2",
        36, "Ô lưu 3", 37, "Tắt", 38, "Nhỏ", 39, "Lớn", 40, "--", 41, "Mua", 42, "Bán", 43, "Giá mua",
        44, "Giá bán", 45, "Tiền", 48, "Không dùng ở đây", 49, "Lưu thành công", 51, "Không",
        52, " bỏ chạy!", 53, "Chiến thắng!", 54, "Thất bại...", 57, "Tự động tấn công",
        58, "Tự động chạy trốn", 59, "Số lượng đã đầy", 65, "Chưa mở", 68, "Bật nhạc không?"};

    /** Fighter names by type id, and dialog speaker names by id. */
    static final String[] FIGHTER_NAMES = {"", "An", "Bình", "Slime", "Dơi", "Sói"};
    static final String[] SPEAKERS = {"Hệ thống", "Trưởng làng", "Lái buôn", "Ngư phủ"};

    /** Title menu: name, child menu column, action code. */
    static final Object[] TITLE_MENU = {"Trò chơi mới", 0, 1, "Tiếp tục", 1, 2, "Âm thanh", 3, 3,
        "Trợ giúp", 2, 9, "Giới thiệu", 5, 14, "Thư viện", 6, 12, "Thoát", 0, 11};

    /** Feature switches: id, on, values, bought states. */
    static final Object[] FEATURES = {0, true, new int[] {5}, new boolean[] {false},
        2, false, new int[] {200}, new boolean[] {false}, 4, true, new int[] {0}, new boolean[] {true},
        5, true, new int[] {0}, new boolean[] {true}, 6, false, new int[] {0}, new boolean[] {false},
        7, false, new int[] {150}, new boolean[] {false}, 12, false, new int[] {0}, new boolean[] {false}};

    /**
     * Fighter type rows 1..5: class, battle sprite, face, level, accuracy, evasion, flee %, crit %,
     * gold, EXP, max HP, max MP, attack, defence, speed, weapon type, n skills, skills (AI script for
     * enemies), n loot shorts, loot (item id, chance %)...
     */
    static final int[][] FIGHTER_TYPES = {
        {1, 5001, 1, 1, 10, 5, 60, 10, 0, 0, 0, 0, 0, 0, 0, 1, 1, 50, 0},
        {2, 5002, 2, 1, 10, 8, 60, 5, 0, 0, 0, 0, 0, 0, 0, 2, 2, 51, 52, 0},
        {0, 5003, 0, 1, 5, 0, 10, 5, 15, 12, 30, 0, 8, 2, 6, 0, 1, 0, 2, 1, 50},
        {0, 5004, 0, 2, 10, 10, 20, 10, 20, 18, 24, 10, 10, 1, 12, 0, 3, -2, 0, 60, 2, 2, 30},
        {0, 5005, 0, 3, 15, 5, 5, 10, 40, 30, 60, 0, 14, 4, 9, 0, 1, 0, 2, 3, 40}};

    /** Class rows: per level 1..8 EXP to next, max HP, max MP, attack, defence, speed, crit %, skill. */
    static final int[][][] CLASSES = {
        {{20, 60, 10, 12, 5, 8, 10, 0}, {40, 75, 12, 15, 6, 9, 10, 0}, {70, 90, 14, 18, 8, 10, 11, 54},
         {110, 105, 16, 21, 9, 11, 11, 0}, {160, 120, 18, 24, 11, 12, 12, 0}, {220, 135, 20, 27, 12, 13, 12, 0},
         {300, 150, 22, 30, 14, 14, 13, 0}, {9999, 165, 24, 33, 15, 15, 13, 0}},
        {{20, 45, 30, 8, 4, 10, 5, 0}, {40, 55, 36, 10, 5, 11, 5, 55}, {70, 65, 42, 12, 6, 12, 6, 53},
         {110, 75, 48, 14, 7, 13, 6, 0}, {160, 85, 54, 16, 8, 14, 7, 0}, {220, 95, 60, 18, 9, 15, 7, 0},
         {300, 105, 66, 20, 10, 16, 8, 0}, {9999, 115, 72, 22, 11, 17, 8, 0}}};

    /**
     * device.bin's textPadding. RenderUtil.drawNumber advances each digit by it over the 8-px glyphs
     * of sheet 6104, so 3 would pile the digits onto each other; 7 keeps numbers readable.
     */
    static final int DIGIT_ADVANCE = 7;

    static final String AUTHOR = "Nhóm phát triển";

    /**
     * Help text of the title and the in-game menu: 12 lines ('|' breaks a line, "(...)" is
     * highlighted); wrapped to the 220-px page it runs past one screen, so it scrolls.
     */
    static final String HELP = "(Cách chơi)|"
        + "Phím 2/4/6/8 hoặc phím mũi tên: đi lại trên bản đồ, chọn mục trong menu.|"
        + "Phím 5, phím giữa hoặc phím mềm trái: đồng ý, đọc tiếp lời thoại.|"
        + "Phím mềm phải: mở menu khi đang đi, quay lại khi đang ở trong menu.|"
        + "Muốn nói chuyện thì đi thẳng vào người đó. Có người bán đồ, có người mua lại đồ của bạn.|"
        + "Phím *: tới khu rừng bí mật khi đã mở được, nhấn lần nữa để quay về chỗ cũ.|"
        + "Phím #: khi có bạn đồng hành và Áo tàng hình, bạn ẩn mình và không gặp quái.|"
        + "Trong trận, chọn lệnh cho từng người. Phím * tự động tấn công, phím # tự động chạy trốn, nhấn lại để tắt.|"
        + "Thắng trận được tiền và kinh nghiệm. Đủ kinh nghiệm thì lên cấp, có khi học được kỹ năng mới.|"
        + "Câu cá ở hồ trong làng: chọn mồi, chờ nước bắn lên rồi nhấn phím 5, đừng vội quá.|"
        + "Mồi càng tốt thì càng câu được cá quý. Cá câu được nằm trong túi đồ.|"
        + "Lưu trò chơi ở mục Hệ thống trong menu. Chúc bạn chơi vui!";

    /** About text (short last line: the wrap of RenderUtil.drawWrappedText splits words near the end). */
    static final String ABOUT = "(Làng Gió)|Phiên bản 1.0.0|"
        + "Trò chơi nhập vai nhỏ: đi lại, trò chuyện, chiến đấu và câu cá.|"
        + "Làm bởi: " + AUTHOR + ".";

    /**
     * Items: id, name, kind, stats, price, description. Stats: consumables and skills [icon,
     * effect, MP cost, effect type (0 harm, 1 heal HP, 2 heal MP, 3 revive), power]; equipment
     * [icon, weapon type, quality, (stat, 0, value)..., (-1, 0, required level)]; baits [icon, 0, 0,
     * bonus]; others [icon, 0, 0].
     */
    static final Object[][] ITEMS = {
        {1, "Thuốc hồi máu", 0, new int[] {0, 1, 0, 1, 50}, 20, "Hồi 50 máu cho một người."},
        {2, "Thuốc hồi phép", 0, new int[] {1, 1, 0, 2, 30}, 30, "Hồi 30 phép cho một người."},
        {3, "Bình hồi máu lớn", 1, new int[] {2, 1, 0, 1, 40}, 80, "Hồi 40 máu cho cả đội."},
        {100, "Lông phượng", 2, new int[] {3, 1, 0, 3, 50}, 200, "Cứu một người đã ngã, hồi 50 máu."},
        {101, "Bản đồ kho báu", 0, new int[] {4, 1, 0, 1, 1}, 0, "Tấm bản đồ cũ, có một dấu chéo đỏ."},
        {108, "Áo tàng hình", 30, new int[] {5, 0, 0}, 0, "Có bạn đồng hành thì nhấn # để ẩn mình."},
        {20, "Kiếm gỗ", 10, new int[] {6, 1, 1, 6, 0, 5, -1, 0, 1}, 50, "Kiếm tập. Công +5."},
        {21, "Gậy phép", 10, new int[] {7, 2, 1, 6, 0, 3, -1, 0, 1}, 50, "Gậy của thầy thuốc. Công +3."},
        {22, "Kiếm sắt", 10, new int[] {6, 1, 2, 6, 0, 12, -1, 0, 3}, 150, "Kiếm sắc. Công +12, cần cấp 3."},
        {23, "Áo da", 11, new int[] {8, 0, 1, 8, 0, 4, -1, 0, 1}, 60, "Áo da mềm. Thủ +4."},
        {24, "Nhẫn bạc", 12, new int[] {9, 0, 2, 12, 0, 5, -1, 0, 2}, 120, "Nhẫn sáng. Né +5, cần cấp 2."},
        {25, "Áo choàng", 13, new int[] {10, 0, 1, 2, 0, 20, -1, 0, 1}, 90, "Áo choàng ấm. Máu tối đa +20."},
        {26, "Kiếm huyền thoại", 10, new int[] {6, 1, 4, 6, 0, 30, -1, 0, 9}, 900, "Kiếm của người anh hùng. Công +30."},
        {50, "Chém mạnh", 24, new int[] {11, 4, 5, 0, 10}, 0, "Một nhát chém mạnh vào một kẻ địch."},
        {51, "Hồi phục", 20, new int[] {12, 5, 4, 1, 40}, 0, "Hồi 40 máu cho một người."},
        {52, "Cầu lửa", 25, new int[] {13, 6, 8, 0, 6}, 0, "Quả cầu lửa đốt mọi kẻ địch."},
        {53, "Hồi phục toàn đội", 21, new int[] {12, 5, 10, 1, 30}, 0, "Hồi 30 máu cho cả đội."},
        {54, "Lốc xoáy", 25, new int[] {13, 6, 12, 0, 12}, 0, "Cơn lốc cuốn mọi kẻ địch."},
        {55, "Hồi sinh", 22, new int[] {12, 5, 15, 3, 30}, 0, "Cứu một người đã ngã, hồi 30 máu."},
        {60, "Cắn", 24, new int[] {11, 4, 0, 0, 3}, 0, "Cú cắn của thú hoang."},
        {125, "Mồi giun", 7, new int[] {14, 0, 0, 5}, 10, "Mồi rẻ, chỉ câu được cá chép."},
        {126, "Mồi tôm", 7, new int[] {15, 0, 0, 10}, 20, "Mồi khá, câu được cả cá trê."},
        {127, "Mồi cá nhỏ", 7, new int[] {16, 0, 0, 15}, 40, "Mồi tốt, câu được cả cá vàng."},
        {128, "Mồi đặc biệt", 7, new int[] {17, 0, 0, 25}, 80, "Mồi tốt nhất, cá nào cũng thích."},
        {130, "Cá chép", 30, new int[] {18, 0, 0}, 40, "Cá chép tươi."},
        {131, "Cá trê", 30, new int[] {19, 0, 0}, 60, "Cá trê to béo."},
        {132, "Cá vàng", 30, new int[] {18, 0, 0}, 150, "Cá vàng hiếm, bán được giá."}};

    /** Flag scripts by flag id (30 flags, all run once, none active at start; others are empty). */
    static final Object[] FLAGS = {
        0, "join 1;join 2;gold 300;item 1 3;item 2 2;item 100 1;item 101 1;item 108 1;item 20 1;"
            + "item 23 1;music 4.mid -1;scene 1 4 6 2;"
            + "say 0 0 \"Chào mừng đến làng Gió! Hãy thử đi lại và nói chuyện.\";",
        3, "letterbox 1;camera 24 9 4;say 1 3 \"Ngọn tháp kia đã cũ lắm rồi...\";shake 1;particles 1;"
            + "say 0 0 \"Mặt đất rung chuyển!\";shake 0;particles 0;deco 10 3 12 5;letterbox 0;trigger 26;",
        5, "say 1 3 \"Bầy sói đang tới!\";battle 0 3 5,5 \"Sói lao tới!\" \"Bầy sói bỏ chạy.\";"
            + "say 1 3 \"Cảm ơn các cháu!\";",
        6, "say 0 0 \"Bạn đã tìm thấy ngọn tháp. Hết truyện!\";stage 0 2;"};

    /** tables.bin: gallery entry -> first state (1 open, 0 closed, 2 locked); entries; sound option. */
    static final int[] GALLERY_STATES = {0, 1, 1, 0, 2, 2};
    static final Object[] GALLERY = {"Tranh làng", 120, "Tranh rừng", 121, "Tranh tháp", 122};
    static final String[] SOUND_OPTION = {"Âm thanh", "Tắt", "Nhỏ", "Lớn"};

    /** Fishing spots: per fish [sprite n, 0, 0, 0, tile x, tile y, item id, chance %, min bait id]. */
    static final int[][] FISH = {{60, 0, 0, 0, 3, 4, 130, 70, 125}, {61, 0, 0, 0, 7, 8, 131, 50, 126},
        {62, 0, 0, 0, 5, 10, 132, 25, 127}};

    /** Tiles of the scene sheet 2001 (frame = tile byte). */
    static final int GRASS = 1, PATH = 2, WALL = 3, WATER = 4, FLOOR = 5, FENCE = 6, TREE = 7,
        ROOF = 8, FLOWER = 9, SAND = 10, TOWER = 12, DOOR = 13, FOREST = 14, BLOCK = 7;
    static final int[] TILE_COLORS = {0x000000, 0x4C9A3A, 0xB8935A, 0x7A7A80, 0x2E6FC0, 0xA0703C,
        0x8A6A40, 0x1F5E2A, 0xA03A2E, 0x6FB04A, 0xE0CC8C, 0x9C7A4E, 0x8C8CA8, 0x4A3020, 0x3C7A34,
        0x5A8A5A, 0x6A5A40, 0x508ACD, 0xC8C8C8, 0x805030, 0x40A090, 0x906090, 0xB0B040, 0x70A0C0,
        0xC07070, 0x60C060, 0x9090D0, 0xD09060, 0x60A0A0, 0xA0A060, 0x808040, 0x406080};
    /** Fishing sheet 2011: 1 deep water, 2 water, 3 bank, 4 reeds, 5 lily pad, others spare. */
    static final int[] POND_COLORS = {0x000000, 0x1A4A8C, 0x2E6FC0, 0xC8B078, 0x4E8A3A, 0x3FA050,
        0x2A5FA8, 0x3A80D0, 0x4A90E0, 0x20508A, 0x5AA0E8, 0x1C3C6C, 0x2C5C9C, 0x3C7CBC, 0x4C8CCC,
        0x5C9CDC, 0x6CACEC, 0x1E4E7E, 0x2E5E8E, 0x3E6E9E, 0x4E7EAE, 0x5E8EBE, 0x6E9ECE, 0x7EAEDE,
        0x8EBEEE, 0x9ECEFE, 0x204060, 0x305070, 0x406080, 0x507090, 0x6080A0, 0x7090B0};

    /**
     * Placeholder images: id, columns, rows, frame width, frame height, ARGB colour. Beyond the
     * list of the spec: 6038 (compare arrows), 6042 (stat pips) and 6043 (stat labels) of
     * EquipmentScreen. 3003 has 3 frames because map decorations cycle frames 0..2 (GameMap.paint);
     * 3001/3002 are wide because EquipmentScreen.paintPortrait shows a 42-px window starting 27/40
     * px into the portrait.
     */
    static final int[][] IMAGES = {
        {6000, 1, 1, 160, 80, 0xFF3A6EA5}, {6001, 1, 1, 160, 80, 0xFF5B8C3A}, {6002, 1, 1, 160, 80, 0xFFA5673A},
        {6021, 4, 1, 8, 8, 0xFF8C6A3A}, {6026, 1, 1, 64, 16, 0xFF6A4E8C}, {6027, 2, 1, 8, 16, 0xFF4E3A6A},
        {6028, 4, 1, 8, 8, 0xFFB08850}, {6030, 1, 1, 10, 8, 0xFFF0E060}, {6031, 1, 1, 12, 12, 0xFFC04040},
        {6032, 2, 1, 52, 6, 0xFF505050}, {6033, 1, 1, 20, 10, 0xFF60A0E0}, {6034, 1, 1, 20, 10, 0xFFE0A060},
        {6035, 1, 1, 14, 14, 0xFFF0C020}, {6036, 2, 1, 8, 12, 0xFFE0E0E0}, {6037, 2, 1, 10, 8, 0xFFD06060},
        {6038, 2, 1, 8, 8, 0xFF60D060}, {6039, 2, 1, 12, 12, 0xFFF08080}, {6040, 2, 1, 10, 14, 0xFFC0C0FF},
        {6041, 12, 1, 24, 16, 0xFF5080B0}, {6042, 6, 1, 12, 12, 0xFFA0D0A0}, {6043, 6, 1, 18, 14, 0xFF7090C0},
        {6044, 6, 1, 24, 16, 0xFF50A080}, {6045, 4, 1, 24, 18, 0xFF9050A0}, {6046, 20, 1, 12, 12, 0xFFC08040},
        {6062, 7, 1, 40, 40, 0xFF3080C0}, {6063, 1, 1, 16, 16, 0xFF806040}, {6064, 1, 1, 16, 16, 0xFF408060},
        {6065, 1, 1, 16, 16, 0xFF604080}, {6066, 1, 1, 16, 16, 0xFF806080}, {6075, 1, 1, 38, 20, 0xFF22CEFF},
        {6077, 1, 1, 16, 16, 0x80102030}, {6199, 1, 1, 16, 16, 0xFF203050}, {6100, 2, 1, 8, 8, 0xFFC0A060},
        {6101, 2, 1, 40, 14, 0xFF406080}, {6105, 2, 1, 10, 10, 0xFFFFA040}, {6106, 1, 1, 240, 320, 0xFF102040},
        {6108, 1, 1, 6, 6, 0xFFFFFFFF}, {6109, 1, 1, 180, 60, 0xFFD0A030}, {6110, 3, 1, 8, 8, 0xFFFFF0A0},
        {6120, 1, 1, 160, 120, 0xFF6AA84F}, {6121, 1, 1, 160, 120, 0xFF2F6B3A}, {6122, 1, 1, 160, 120, 0xFF8C8CA8},
        {1001, 4, 4, 16, 24, 0xFF2060E0}, {1049, 4, 4, 16, 24, 0x802060E0}, {1002, 4, 4, 16, 24, 0xFF8A5A2A},
        {1003, 4, 4, 16, 24, 0xFFE070B0}, {1004, 4, 4, 16, 24, 0xFFE0A020}, {1005, 4, 4, 16, 24, 0xFF20A0A0},
        {1133, 2, 1, 10, 10, 0xFFE04040}, {1152, 4, 1, 32, 32, 0xFFB0E0FF}, {1060, 8, 1, 16, 10, 0xFFE08040},
        {1061, 8, 1, 16, 10, 0xFF806040}, {1062, 8, 1, 16, 10, 0xFFF0D020},
        {3001, 1, 1, 72, 100, 0xFF4070C0}, {3002, 1, 1, 84, 100, 0xFF40A070}, {3003, 3, 1, 40, 48, 0xFF8A5A2A},
        {3021, 1, 1, 32, 32, 0xFF4070C0}, {3022, 1, 1, 32, 32, 0xFF40A070}, {4001, 4, 1, 24, 24, 0xFFFFD040},
        {5001, 4, 1, 32, 32, 0xFF4070C0}, {5002, 4, 1, 32, 32, 0xFF40A070}, {5003, 1, 1, 32, 32, 0xFF60C060},
        {5004, 1, 1, 32, 32, 0xFF605080}, {5005, 1, 1, 32, 32, 0xFF808080}};

    /** Digit sheets (frames '0'..'9', '/'): id, glyph colour. */
    static final int[] DIGIT_SHEETS = {6051, 0xFFFFFFFF, 6053, 0xFFFFF0A0, 6054, 0xFFFF5040,
        6055, 0xFF60F060, 6056, 0xFFFF9070, 6057, 0xFFA0F0A0};

    /** MIDI tunes: file, General MIDI program, ticks per note, notes. */
    static final Object[] TUNES = {
        "1.mid", 30, 24, new int[] {52, 55, 59, 55, 52, 55, 60, 59, 57, 55, 52, 50},
        "2.mid", 33, 24, new int[] {45, 48, 52, 48, 45, 48, 50, 52, 50, 48, 45, 43},
        "3.mid", 56, 48, new int[] {60, 64, 67, 72, 67, 72},
        "4.mid", 73, 48, new int[] {67, 64, 62, 60, 62, 64, 67, 69, 67, 64, 62, 60},
        "14.mid", 24, 48, new int[] {60, 62, 64, 67, 64, 62, 60, 57, 60, 62, 60},
        "19.mid", 48, 48, new int[] {60, 64, 67, 65, 64, 62, 60, 67, 72, 71, 67, 64}};

    // =============================================================================================
    // Main
    // =============================================================================================

    static Path root;
    static final TreeSet<Character> USED = new TreeSet<>();
    static final List<String> WRITTEN = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // Headless mode lets the image and font work below run on a machine with no display.
        System.setProperty("java.awt.headless", "true");
        root = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        device();
        tek();
        gameData();
        config();
        exData();
        items();
        flags();
        tables();
        maps();
        effects();
        fishConfig();
        images();
        music();
        font(); // last: it covers every string written above
        long total = 0;
        for (String line : WRITTEN) {
            System.out.println(line);
            // The size is the first field of the "%8d  %s" line that save writes; trim drops the
            // left padding first.
            total += Long.parseLong(line.trim().split(" +")[0]);
        }
        System.out.println(WRITTEN.size() + " files, " + total + " bytes under " + root);
    }

    // =============================================================================================
    // Binary helpers
    // =============================================================================================

    /** A big-endian DataOutput into memory that records the characters of every string. */
    static final class Out extends DataOutputStream {
        /**
         * Everything is built in memory, so nothing reaches the disk until save. DataOutputStream
         * keeps no buffer of its own, so no flush is needed before bytes().
         */
        Out() { super(new ByteArrayOutputStream()); }

        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }

        /**
         * writeUTF puts a big-endian ushort byte count before modified UTF-8, so one string may
         * take at most 65535 bytes. Every string is noted so that font.bin gets a glyph for it.
         */
        Out utf(String s) throws IOException { note(s); writeUTF(s); return this; }

        /** Resources.readString: ubyte length (0 = none, 255 = little-endian ushort follows), UTF-8. */
        Out str(String s) throws IOException {
            // A null string is written like an empty one, as the single length byte 0.
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            note(s);
            // Lengths 0..254 take one byte. From 255 on, the byte 255 is followed by the length
            // low byte first, unlike the big-endian ints. For example, 300 is written as FF 2C 01.
            // Only the low 16 bits of the length survive.
            if (b.length < 255) {
                writeByte(b.length);
            } else {
                writeByte(255);
                writeByte(b.length & 0xFF);
                writeByte(b.length >> 8);
            }
            write(b);
            return this;
        }

        /**
         * writeShort and writeByte keep only the low 16 or 8 bits, so -1 is written as FFFF or FF,
         * and 255 and -1 give the same byte.
         */
        Out ints(int... v) throws IOException { for (int x : v) writeInt(x); return this; }

        Out shorts(int... v) throws IOException { for (int x : v) writeShort(x); return this; }

        Out bytes(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
    }

    static void note(String s) {
        if (s != null) for (char c : s.toCharArray()) USED.add(c);
    }

    /**
     * Creates subfolders such as mapdata/, audio/ and cmcc/ as needed. Files.write replaces an
     * existing file. WRITTEN keeps the order of the calls.
     */
    static void save(String name, byte[] data) throws IOException {
        Path p = root.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        WRITTEN.add(String.format("%8d  %s", data.length, name));
    }

    /** Cipher file: int length, then the bytes masked by the game's own Cipher.xorWithKey. */
    static byte[] masked(byte[] plain) throws Exception {
        // The method is looked up by name at run time, so the game's compiled classes must be on
        // the class path. setAccessible allows a method that is not public.
        Method xor = Class.forName("unnamed.Cipher").getDeclaredMethod("xorWithKey", byte[].class, byte[].class);
        xor.setAccessible(true);
        // The result is read from data after the call, so the mask works in place. The clone keeps
        // the caller's array unmasked.
        byte[] data = plain.clone();
        xor.invoke(null, data, "Hime".getBytes());
        Out o = new Out();
        // The length goes out unmasked, ahead of the masked bytes.
        o.writeInt(data.length);
        o.write(data);
        return o.bytes();
    }

    // =============================================================================================
    // Files
    // =============================================================================================

    /** device.bin: keys, touch boxes and screen settings (GameConfig.loadConfig/readKeyConfig). */
    static void device() throws IOException {
        Out o = new Out();
        o.ints(1).bytes(2, 1);
        // This writes a pair of codes per digit key: the ASCII digit and the character it gives.
        // Keys 7 and 9 give '*' and '#', so d = 7 writes 55, 42.
        for (int d = 0; d <= 9; d++) o.bytes(48 + d, d == 7 ? '*' : d == 9 ? '#' : 48 + d);
        o.bytes(-1, -2, -3, -4, -5, -6, -7); // up, down, left, right, fire, left soft, right soft
        o.writeBoolean(true); // confirm on the left soft key
        o.writeBoolean(true); // touch on
        o.writeBoolean(false); // no touch overlay icon
        o.shorts(0, 0);
        // Each box is x0, y0, x1, y1 and a key code, with the same negative codes as the list
        // above. Each box reaches one pixel past the area that touch.png outlines, e.g. 59..181
        // around 60..180.
        int[][] boxes = {{59, -1, 181, 107, -1}, {59, 152, 181, 261, -2}, {-1, -1, 60, 261, -3},
            {180, -1, 241, 261, -4}, {59, 106, 181, 153, -5}, {-1, 260, 121, 321, -6}, {120, 260, 241, 321, -7}};
        o.writeByte(boxes.length);
        for (int[] b : boxes) o.shorts(b);
        o.writeBoolean(false); // no letterbox
        o.writeBoolean(false); // no content centring
        // Both sizes are the 240 x 320 screen, which is also the size of touch.png.
        o.ints(240, 320, 240, 320, 0, 0, 240, 320);
        o.writeByte(2); // medium system font
        o.bytes(8, 20, 24, 0, DIGIT_ADVANCE); // glyph width, line step, text margin, text y offset, digit advance
        o.writeBoolean(true);
        o.writeBoolean(false);
        o.writeBoolean(true); // text shadow
        o.writeBoolean(false); // no banner
        o.writeByte(0);
        o.writeBoolean(false); // no pixel doubling
        o.writeInt(2);
        o.shorts(1, 0); // sound supported
        save("device.bin", o.bytes());
    }

    static void tek() throws IOException {
        // There are 70 slots. Indices missing from TEK stay "", and an index of 70 or more throws.
        String[] texts = new String[70];
        java.util.Arrays.fill(texts, "");
        // TEK alternates index and text. If an index repeats, the later text wins.
        for (int i = 0; i < TEK.length; i += 2) texts[(Integer) TEK[i]] = (String) TEK[i + 1];
        Out o = new Out();
        o.writeInt(texts.length);
        for (String s : texts) o.utf(s);
        save("tek.bin", o.bytes());
    }

    static void gameData() throws Exception {
        Out o = new Out();
        o.writeInt(FIGHTER_NAMES.length);
        for (String s : FIGHTER_NAMES) o.utf(s);
        o.writeInt(SPEAKERS.length);
        for (String s : SPEAKERS) o.utf(s);
        // Each title entry takes three values, so TITLE_MENU's length must be a multiple of 3.
        o.writeInt(TITLE_MENU.length / 3);
        for (int i = 0; i < TITLE_MENU.length; i += 3) o.utf((String) TITLE_MENU[i]).ints((Integer) TITLE_MENU[i + 1], (Integer) TITLE_MENU[i + 2]);
        // Each feature is id byte, on flag, value count, values, then the bought flags. The flags
        // carry no count of their own, so each boolean[] must be as long as its int[].
        o.writeInt(FEATURES.length / 4); // FunctionStateIO.load
        for (int i = 0; i < FEATURES.length; i += 4) {
            int[] values = (int[]) FEATURES[i + 2];
            o.writeByte((Integer) FEATURES[i]);
            o.writeBoolean((Boolean) FEATURES[i + 1]);
            o.writeInt(values.length);
            o.ints(values);
            for (boolean b : (boolean[]) FEATURES[i + 3]) o.writeBoolean(b);
        }
        o.writeInt(FIGHTER_TYPES.length);
        // Rows differ in length (19 to 23 values), so each row carries its own count. The values
        // go out as shorts, so the -2 in the fourth row becomes FFFE.
        for (int[] row : FIGHTER_TYPES) o.ints(row.length).shorts(row);
        o.writeInt(0); // no dialog texts
        o.writeInt(CLASSES.length);
        for (int[][] levels : CLASSES) {
            // For 8 levels this writes the count 65, then the value 1, then 64 level values. That
            // count holds only while every level row has exactly 8 values.
            o.ints(1 + levels.length * 8, 1);
            for (int[] level : levels) o.ints(level);
        }
        save("gamedata.bin", masked(o.bytes()));
    }

    static void config() throws Exception {
        Out o = new Out();
        // The two empty strings are followed by an entry count of 0.
        o.utf("").utf("").bytes(0); // no key/value entries
        o.writeBoolean(false);
        o.writeInt(0);
        o.writeBoolean(false);
        o.utf("");
        o.writeBoolean(false);
        o.ints(0, 0, 0, 0); // the last one: no extra title entries
        o.utf(AUTHOR).utf(HELP);
        o.ints(0, 0); // no feature overrides, no patches
        save("cfg.bin", masked(o.bytes()));
    }

    static void exData() throws Exception {
        Out o = new Out();
        o.utf(ABOUT).bytes(7, 0, 1, 2, 3, 4, 5, 6, 0, 0); // title icon frame per entry
        save("exdata.bin", masked(o.bytes()));
    }

    /** items.bin: max id, string pool, (id, offset) table, record blob. */
    static void items() throws IOException {
        List<String> pool = new ArrayList<>();
        Out blob = new Out(), index = new Out();
        for (Object[] it : ITEMS) {
            int[] stats = (int[]) it[3];
            int kind = (Integer) it[2];
            index.writeShort((Integer) it[0]);
            // The offset is the blob size before the record is added, so each index entry points
            // at the start of its record.
            index.writeInt(blob.size());
            pool.add((String) it[1]);
            pool.add((String) it[5]);
            // Only kinds 10..13 (the equipment rows) write stats[2], the quality. The name and
            // description were added to the pool just before, so their indices are size - 2 and
            // size - 1.
            blob.shorts((Integer) it[0], kind >= 10 && kind <= 13 ? stats[2] : 0, pool.size() - 2, pool.size() - 1, kind);
            // The count of stats comes first because stats lengths differ by kind (3 to 9 values).
            blob.shorts(stats.length).shorts(stats).shorts(1, (Integer) it[4]);
        }
        Out o = new Out();
        // 132 is the highest item id in ITEMS and must be raised if a higher id is added. The pool
        // is not deduplicated: 27 items give 54 strings.
        o.ints(132, pool.size());
        for (String s : pool) o.utf(s);
        o.writeInt(ITEMS.length);
        o.write(index.bytes());
        o.writeInt(blob.size());
        o.write(blob.bytes());
        save("items.bin", o.bytes());
    }

    static void flags() throws IOException {
        Out o = new Out();
        // Exactly 30 flags are written, so FLAGS entries with ids of 30 or more never reach the
        // file.
        o.writeInt(30);
        for (int id = 0; id < 30; id++) {
            String script = null;
            // If an id repeats, its last script wins. An id with no script stays null and is
            // written as length 0.
            for (int i = 0; i < FLAGS.length; i += 2) if ((Integer) FLAGS[i] == id) script = (String) FLAGS[i + 1];
            o.writeInt(id);
            o.writeBoolean(false); // runs once
            o.writeBoolean(false); // not yet run
            o.str(script);
        }
        save("flags.bin", o.bytes());
    }

    static void tables() throws IOException {
        Out o = new Out();
        // The states are read as (entry, state) pairs. Here entry 0 starts open (1), entry 1
        // closed (0) and entry 2 locked (2).
        o.bytes(0, GALLERY_STATES.length / 2).bytes(GALLERY_STATES);
        o.writeByte(GALLERY.length / 2);
        // Each image id is written as one byte, so it must stay below 256.
        for (int i = 0; i < GALLERY.length; i += 2) o.utf((String) GALLERY[i]).bytes((Integer) GALLERY[i + 1]);
        o.writeByte(1);
        for (String s : SOUND_OPTION) o.utf(s);
        save("tables.bin", o.bytes());
    }

    // ---------------------------------------------------------------------------------------------
    // Maps and scenes
    // ---------------------------------------------------------------------------------------------

    /** A map: tile layer (frames of the sheet) and flag layer (0 walkable, 7 blocked). */
    static final class Grid {
        final int w, h;
        final byte[] tile, flag;

        Grid(int w, int h, int fill) {
            this.w = w;
            this.h = h;
            tile = new byte[w * h];
            flag = new byte[w * h];
            // A new grid has every tile set to fill and every flag set to 0, i.e. walkable.
            rect(0, 0, w - 1, h - 1, fill, 0);
        }

        Grid rect(int x0, int y0, int x1, int y1, int t, int f) {
            // Both corners are inclusive. A coordinate outside the grid throws.
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) {
                    tile[y * w + x] = (byte) t;
                    flag[y * w + x] = (byte) f;
                }
            return this;
        }

        /** The outline of a rectangle. */
        Grid ring(int x0, int y0, int x1, int y1, int t, int f) {
            // The corners are written twice, with the same values.
            return rect(x0, y0, x1, y0, t, f).rect(x0, y1, x1, y1, t, f).rect(x0, y0, x0, y1, t, f).rect(x1, y0, x1, y1, t, f);
        }

        /**
         * xy holds x, y pairs, so it must have an even length.
         */
        Grid at(int t, int f, int... xy) {
            for (int i = 0; i < xy.length; i += 2) rect(xy[i], xy[i + 1], xy[i], xy[i + 1], t, f);
            return this;
        }

        /** GameMap.readLayers: cols, rows, layer count 2, tiles, flags, no tile animations. */
        byte[] file() throws IOException {
            Out o = new Out();
            o.ints(w, h).bytes(2);
            o.write(tile);
            o.write(flag);
            o.writeByte(0);
            return o.bytes();
        }
    }

    /** Scene 1, the village (30 x 30). */
    static Grid village() {
        // BLOCK is a flag-layer value, not a tile; it equals TREE only by number. Later calls
        // overwrite earlier ones, so the doors and roads below cut into the roofs and the border.
        Grid g = new Grid(30, 30, GRASS).ring(0, 0, 29, 29, TREE, BLOCK);
        g.rect(2, 2, 6, 4, ROOF, BLOCK).rect(15, 2, 19, 4, ROOF, BLOCK).rect(22, 6, 26, 9, ROOF, BLOCK);
        // Village doors keep the BLOCK flag. The tower door in forest() is walkable.
        g.at(DOOR, BLOCK, 4, 4, 17, 4, 24, 9);
        g.rect(8, 3, 13, 7, PATH, 0).rect(3, 6, 13, 6, PATH, 0); // the square and the way to it
        g.rect(10, 7, 11, 27, PATH, 0).rect(1, 14, 28, 15, PATH, 0); // main roads, east exit
        g.rect(12, 8, 14, 8, FLOOR, BLOCK); // market stall
        // Only the inner 3 x 3 of the pen (19..21) stays open. The wandering entity at (21, 21)
        // stays inside it.
        g.ring(18, 18, 22, 22, FENCE, BLOCK); // the pen around (20, 20)
        // The path tile (6, 20) lies just north of the sand. The fisher entity stands on it,
        // facing the water.
        g.rect(2, 21, 9, 26, SAND, 0).rect(3, 22, 8, 25, WATER, BLOCK).at(PATH, 0, 6, 20); // pond
        g.at(FLOWER, 0, 3, 9, 7, 10, 14, 11, 20, 12, 25, 17, 16, 24, 24, 26, 5, 18, 21, 11);
        g.at(TREE, BLOCK, 2, 12, 6, 16, 14, 21, 25, 22, 26, 19, 20, 26, 8, 11, 26, 12);
        return g;
    }

    /** Scene 2, the forest path (20 x 24): from the west exit east, then north to the tower. */
    static Grid forest() {
        Grid g = new Grid(20, 24, FOREST).ring(0, 0, 19, 23, TREE, BLOCK);
        // Trees go where 3x + 5y is a multiple of 7. Tiles within one step of (5, 5), where the
        // traveller stands, are kept clear. Paths are drawn afterwards and remove any tree on
        // them.
        for (int y = 1; y < 23; y++)
            for (int x = 1; x < 19; x++)
                if ((x * 3 + y * 5) % 7 == 0 && Math.abs(x - 5) + Math.abs(y - 5) > 1) g.at(TREE, BLOCK, x, y);
        // The scene zone "0,12" leads back to the village. Arriving from the village places the
        // player at (1, 12).
        g.rect(1, 12, 10, 13, PATH, 0).rect(9, 2, 10, 13, PATH, 0).at(PATH, 0, 0, 12); // west exit at (0, 12)
        g.at(TOWER, BLOCK, 9, 1, 11, 1).at(DOOR, 0, 10, 1);
        return g;
    }

    /** Scene 128, the secret grove (20 x 30). */
    static Grid grove() {
        Grid g = new Grid(20, 30, GRASS).ring(0, 0, 19, 29, TREE, BLOCK);
        // Flowers go on every third row, every fourth column. Odd rows start one column later: y =
        // 2 starts at x = 2, y = 5 at x = 3.
        for (int y = 2; y < 28; y += 3)
            for (int x = 2 + y % 2; x < 18; x += 4) g.at(FLOWER, 0, x, y);
        g.rect(3, 3, 6, 5, WATER, BLOCK).rect(13, 26, 17, 28, PATH, 0);
        return g;
    }

    /** Battle background (15 x 20): trees at the back, a clearing in front. */
    static Grid battleField() {
        Grid g = new Grid(15, 20, GRASS).rect(0, 0, 14, 3, TREE, 0).rect(0, 4, 14, 4, FOREST, 0);
        // Flowers fall at x = 7i mod 15, y = 6 + 5i mod 13, e.g. (7, 11) for i = 1. Flowers on
        // rows 12..13 are then covered by the path. No tile of this map is blocked.
        for (int i = 0; i < 12; i++) g.at(FLOWER, 0, (i * 7) % 15, 6 + (i * 5) % 13);
        return g.rect(0, 12, 14, 13, PATH, 0);
    }

    /** Fishing pond (12 x 14) on sheet 2011: bank, water, deep water, reeds, lily pads. */
    static Grid pond() {
        // The numbers are frames of sheet 2011 (3 bank, 2 water, 1 deep water), not the scene tile
        // constants.
        Grid g = new Grid(12, 14, 3).rect(1, 1, 10, 12, 2, 0).rect(3, 4, 8, 10, 1, 0);
        // Reeds (4) take the four corners of the water. Lily pads (5) are scattered on it.
        return g.at(4, 0, 1, 1, 10, 1, 1, 12, 10, 12).at(5, 0, 2, 6, 9, 3, 8, 11);
    }

    /** One map entity of a scene: id, name, tile, facing, sprite number, controller, talk script. */
    static void entity(Out o, int id, String name, int x, int y, int dir, int sprite, String controller, String script) throws IOException {
        o.writeByte(id);
        o.str(name).shorts(x, y).bytes(dir, 0, 2, 2);
        // The sprite number is written as a string.
        o.str("4*2*3").str(String.valueOf(sprite)).str(controller).str(null).bytes(0).str(script);
    }

    static byte[] scene(int layout, int[] encounters, String zones, Object[] entities) throws IOException {
        Out o = new Out();
        o.bytes(1, layout); // tile sheet 2001, map file
        if (encounters == null) {
            // -1 marks a scene with no encounters. Otherwise a count of shorts follows.
            o.writeInt(-1);
        } else {
            o.writeInt(encounters.length);
            o.shorts(encounters);
        }
        o.writeBoolean(layout != 128); // saving allowed, but not in the secret grove
        o.str(zones).str(null);
        // Each entity takes seven values. Ids are numbered from 1 in list order.
        o.writeInt(entities.length / 7);
        for (int i = 0; i < entities.length; i += 7)
            entity(o, i / 7 + 1, (String) entities[i], (Integer) entities[i + 1], (Integer) entities[i + 2],
                (Integer) entities[i + 3], (Integer) entities[i + 4], (String) entities[i + 5], (String) entities[i + 6]);
        return o.bytes();
    }

    static void maps() throws IOException {
        save("mapdata/1.map", village().file());
        save("mapdata/2.map", forest().file());
        save("mapdata/3.map", battleField().file());
        save("mapdata/10.map", pond().file());
        save("mapdata/128.map", grove().file());
        // The names must stay in the same order as payloads, because the header pairs them by
        // index.
        String[] names = {"1", "2", "128"};
        byte[][] payloads = {
            scene(1, null, "10,4/11,4/#trigger 3;$28,14/28,15/#scene 2 1 12 1;$", new Object[] {
                "Trưởng làng", 8, 6, 2, 2, "still", "say 1 3 \"Chào cháu! Rừng phía đông đầy thú dữ.\";trigger 5;",
                "Cô bé", 21, 21, 2, 3, "wander", "say -1 0 \"Tung tăng!\";",
                "Lái buôn", 12, 9, 2, 4, "still", "say 2 0 \"Mua gì nào?\";shop 1 1 1 2 3 100 20 21 22 23 24 25 125 126 127 128;",
                "Người thu mua", 14, 9, 2, 4, "still", "say 2 0 \"Tôi mua đồ của cháu.\";shop 0 1;",
                "Ngư phủ", 6, 20, 2, 5, "still", "say 3 0 \"Câu cá ở hồ này nhé.\";fish 0;"}),
            scene(2, new int[] {0, 0, 3, 2, 3, 0, 4, 1, 3, 0, 5, 1, 3}, "0,12/#scene 1 27 14 3;$10,1/#trigger 6;$", new Object[] {
                "Lữ khách", 5, 5, 2, 3, "still", "say -1 0 \"Đi tiếp về phía bắc là tới tháp.\";"}),
            scene(128, null, null, new Object[] {
                "Tiên", 10, 10, 2, 5, "still", "say -1 0 \"Khu rừng bí mật!\";"})};
        // scene.bin: short header size, (UTF name, short size) per entry, payloads XOR 5
        Out o = new Out();
        int header = 0;
        // Each header entry is a 2-byte UTF length, the name and a 2-byte size. n.length() equals
        // the byte count only for ASCII names. Here the total is 5 + 5 + 7 = 17.
        for (String n : names) header += 2 + n.length() + 2;
        o.writeShort(header);
        for (int i = 0; i < names.length; i++) o.utf(names[i]).shorts(payloads[i].length);
        // Only the payloads are masked with 5. The header stays plain.
        for (byte[] p : payloads) for (byte b : p) o.writeByte(b ^ 5);
        save("scene.bin", o.bytes());
    }

    /** effect.bin: 7 effects of 4 steps, each step one sprite of effect image 4001 on the target. */
    static void effects() throws IOException {
        Out o = new Out();
        o.shorts(0, 0, 7);
        for (int e = 1; e <= 7; e++) {
            o.shorts(5, 6).bytes(0, 1, 0, e % 2 == 0 ? 2 : 0, 0, 0); // mode 0, type 1, events
            // Step f shows frame f of 4001, which has 4 frames of 24 x 24. The x offset -12 is
            // half a frame, which centres it on the target.
            for (int f = 0; f < 4; f++) o.shorts(5).bytes(1, f, -12, -28, 1);
        }
        save("effect.bin", o.bytes());
    }

    static void fishConfig() throws IOException {
        Out o = new Out();
        o.bytes(1).ints(0, 10, 1, FISH.length);
        for (int[] f : FISH) o.ints(f);
        save("fishcfg.bin", o.bytes());
    }

    // ---------------------------------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------------------------------

    static final String[] FOLDERS = {"sprite", "mappic", "face", "effect", "fighter", "other", "emotion"};

    static void images() throws IOException {
        for (int[] im : IMAGES) {
            img(im[0], im[1], im[2], flat(im[1], im[2], im[3], im[4], im[5]));
        }
        // The 8 x 4 sheet has 32 frames and each colour table has 32 entries, so every tile frame
        // keeps its own listed colour.
        img(2001, 8, 4, flat(8, 4, 16, 16, opaque(TILE_COLORS)));
        img(2011, 8, 4, flat(8, 4, 16, 16, opaque(POND_COLORS)));
        // The sheet holds 11 frames of 7 x 10 pixels, one per character of "0123456789/".
        for (int i = 0; i < DIGIT_SHEETS.length; i += 2) img(DIGIT_SHEETS[i], 11, 1, glyphs("0123456789/", 11, 1, 7, 10, boldFont(9), DIGIT_SHEETS[i + 1], 8));
        StringBuilder latin = new StringBuilder();
        // Characters 33..255 fill 223 of the 224 frames of the 16 x 14 sheet, so the frame of c is
        // c - 33. glyphs leaves control characters blank but keeps their place.
        for (char c = 33; c <= 255; c++) latin.append(c);
        img(6104, 16, 14, glyphs(latin.toString(), 16, 14, 8, 16, plainFont(11), 0xFFFFFFFF, 13));
        save("icon.png", png(flat(1, 1, 16, 16, 0xFF2060E0)));
        save("cmcc/last.png", png(flat(1, 1, 120, 60, 0xFF404040)));
        save("cmcc/soft.png", png(flat(1, 4, 40, 16, 0xFF40A040, 0xFFA04040, 0xFF4040A0, 0xFFA0A040)));
        BufferedImage touch = new BufferedImage(240, 320, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = touch.createGraphics();
        g.setColor(new Color(0x60FFFFFF, true));
        g.drawRect(60, 0, 120, 106); // the direction pad, as device.bin's touch boxes
        // The lower pad box, again one pixel inside device.bin's 59..181 by 152..261.
        g.drawRect(60, 153, 120, 107);
        // This marks x = 120, where the two bottom soft key boxes meet.
        g.drawLine(120, 261, 120, 319);
        g.dispose();
        save("touch.png", png(touch));
    }

    static int[] opaque(int[] rgb) {
        int[] argb = new int[rgb.length];
        // The tables hold RGB only. Without 0xFF in the alpha byte every tile would be fully
        // transparent.
        for (int i = 0; i < rgb.length; i++) argb[i] = 0xFF000000 | rgb[i];
        return argb;
    }

    /**
     * A grid of flat frames, one colour each, 1-px darker border. Frames past the given colours
     * take the last colour with its hue turned a step per frame, so frames can be told apart.
     */
    static BufferedImage flat(int cols, int rows, int fw, int fh, int... colors) {
        BufferedImage img = new BufferedImage(cols * fw, rows * fh, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < cols * rows; f++) {
            // Frames past the end of colors reuse the last colour.
            int c = colors[Math.min(f, colors.length - 1)];
            if (f >= colors.length) {
                float[] hsb = Color.RGBtoHSB(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, null);
                // Frame f turns the hue (f - n + 1) / frames of a full turn, where n is the number
                // of colours. For 6046 (20 frames, one colour), frame 1 turns 1/20 and frame 19
                // turns 19/20. Alpha is kept.
                c = (c & 0xFF000000) | (Color.HSBtoRGB(hsb[0] + (f - colors.length + 1) / (float) (cols * rows), hsb[1], hsb[2]) & 0xFFFFFF);
            }
            // The border takes 60% of each channel with alpha kept, e.g. 255 becomes 153.
            int dark = (c & 0xFF000000) | (int) ((c >> 16 & 0xFF) * 0.6) << 16 | (int) ((c >> 8 & 0xFF) * 0.6) << 8 | (int) ((c & 0xFF) * 0.6);
            for (int y = 0; y < fh; y++)
                for (int x = 0; x < fw; x++) {
                    boolean edge = x == 0 || y == 0 || x == fw - 1 || y == fh - 1;
                    // Frame f sits at column f % cols and row f / cols.
                    img.setRGB(f % cols * fw + x, f / cols * fh + y, edge ? dark : c);
                }
        }
        return img;
    }

    static Font plainFont(int size) { return new Font("DejaVu Sans", Font.PLAIN, size); }

    static Font boldFont(int size) { return new Font("DejaVu Sans", Font.BOLD, size); }

    /** A sheet of glyphs, one per frame: white (or tinted) with a 1-px dark outline, no anti-aliasing. */
    static BufferedImage glyphs(String chars, int cols, int rows, int fw, int fh, Font font, int color, int baseline) {
        BufferedImage img = new BufferedImage(cols * fw, rows * fh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            // A skipped character leaves its frame transparent but still uses it, so frame i
            // always belongs to chars[i].
            if (!font.canDisplay(c) || Character.isISOControl(c) || Character.isSpaceChar(c)) continue;
            String s = String.valueOf(c);
            // The glyph is centred in its frame, at least 1 px from the left edge so the left
            // pixel of the outline stays inside.
            int x = i % cols * fw + Math.max(1, (fw - fm.charWidth(c)) / 2), y = i / cols * fh + baseline;
            // The clip keeps the outline out of the neighbouring frames.
            g.setClip(i % cols * fw, i / cols * fh, fw, fh);
            g.setColor(new Color(0x202020));
            // The eight offsets around the glyph (d = 4 is the centre) draw the outline first. The
            // glyph colour is then drawn on top.
            for (int d = 0; d < 9; d++) if (d != 4) g.drawString(s, x + d % 3 - 1, y + d / 3 - 1);
            g.setColor(new Color(color, true));
            g.drawString(s, x, y);
        }
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        // Generation stops rather than write an image of 51200 bytes or more.
        if (b.size() >= 51200) throw new IllegalStateException("PNG too large");
        return b.toByteArray();
    }

    /** .img: int columns, int rows (the frame grid), then the PNG bytes. */
    static void img(int id, int cols, int rows, BufferedImage img) throws IOException {
        Out o = new Out();
        o.ints(cols, rows);
        o.write(png(img));
        save(FOLDERS[id / 1000 - 1] + "/" + id % 1000 + ".img", o.bytes());
    }

    // ---------------------------------------------------------------------------------------------
    // Music
    // ---------------------------------------------------------------------------------------------

    /** Standard MIDI file, format 0: tempo 120, one program, the notes one after another. */
    static void music() throws IOException {
        for (int i = 0; i < TUNES.length; i += 4) {
            Out t = new Out();
            // Delta 0 and tempo meta event 0x07A120 set 500000 µs per quarter, i.e. 120 bpm. Delta
            // 0 and C0 then select the program on channel 0. The program must be below 128.
            t.bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, (Integer) TUNES[i + 1]);
            int ticks = (Integer) TUNES[i + 2];
            // Each note is note-on with velocity 80, then note-off after ticks. The delta is a
            // single byte, valid only below 128. With 96 ticks per quarter, 48 ticks last 0.25 s.
            for (int n : (int[]) TUNES[i + 3]) t.bytes(0, 0x90, n, 80, ticks, 0x80, n, 0);
            // The end-of-track meta event is required at the close of every MIDI track.
            t.bytes(0, 0xFF, 0x2F, 0);
            Out o = new Out();
            o.writeBytes("MThd");
            // Header length 6, format 0, one track, 96 ticks per quarter note.
            o.ints(6).shorts(0, 1, 96);
            o.writeBytes("MTrk");
            o.writeInt(t.size());
            o.write(t.bytes());
            save("audio/" + TUNES[i], o.bytes());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Font
    // ---------------------------------------------------------------------------------------------

    /**
     * font.bin (BitmapFont): UTF charset, byte height, one width per char, then height x (sum of
     * widths) bits, LSB first, row by row over all glyphs side by side. The charset is printable
     * ASCII, every character of the string and char literals in the game's sources, and every
     * character written by this generator.
     */
    static void font() throws IOException {
        TreeSet<Character> chars = new TreeSet<>(USED);
        for (char c = 32; c <= 126; c++) chars.add(c);
        // Resolved from src/main/resources this gives src/main/java/unnamed. toAbsolutePath keeps
        // getParent from returning null for a one-part relative root.
        chars.addAll(sourceLiteralChars(root.toAbsolutePath().getParent().resolve("java/unnamed")));
        // This removes control characters below 32 and DEL, since no glyph is drawn for them.
        chars.removeIf(c -> c < 32 || c == 127);
        StringBuilder charset = new StringBuilder();
        for (char c : chars) charset.append(c);
        final int height = 13, baseline = 11;
        Font font = plainFont(11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int[] widths = new int[charset.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // Widths are kept between 1 and 12 pixels, so each fits the width byte and even a
            // glyph that draws nothing takes a column.
            widths[i] = Math.max(1, Math.min(12, fm.stringWidth(shown(font, charset.charAt(i)))));
            total += widths[i];
        }
        BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0, x = 0; i < widths.length; x += widths[i++]) {
            g.setClip(x, 0, widths[i], height);
            g.drawString(shown(font, charset.charAt(i)), x, baseline);
        }
        g.dispose();
        Out o = new Out();
        // writeUTF limits the charset to 65535 encoded bytes. It bypasses note, which no longer
        // matters because font() runs last.
        o.writeUTF(charset.toString());
        o.writeByte(height);
        for (int w : widths) o.writeByte(w);
        // The bit count is rounded up to whole bytes, e.g. 13 rows x 1000 px = 13000 bits = 1625
        // bytes.
        byte[] bits = new byte[(height * total + 7) / 8];
        // Bit n = y * total + x, lowest bit first. With anti-aliasing off, alpha is 0 or 255, so
        // any non-zero alpha means a set pixel.
        for (int y = 0, n = 0; y < height; y++)
            for (int x = 0; x < total; x++, n++)
                if ((strip.getRGB(x, y) >>> 24) != 0) bits[n / 8] |= 1 << (n % 8);
        o.write(bits);
        save("font.bin", o.bytes());
    }

    /** The text drawn for c: c itself, or its compatibility form (U+FF1A -> ':') when the font lacks it. */
    static String shown(Font font, char c) {
        String s = String.valueOf(c);
        return font.canDisplay(c) ? s : Normalizer.normalize(s, Normalizer.Form.NFKC);
    }

    /** Characters of the string and char literals of the .java files in dir (\\uXXXX decoded). */
    static TreeSet<Character> sourceLiteralChars(Path dir) throws IOException {
        TreeSet<Character> set = new TreeSet<>();
        List<Path> files = new ArrayList<>();
        // Files.list does not descend into subfolders. Sorting fixes the read order.
        try (var list = Files.list(dir)) {
            list.filter(p -> p.toString().endsWith(".java")).sorted().forEach(files::add);
        }
        for (Path p : files) {
            String s = unicodeEscapes(Files.readString(p));
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/') {
                    // A line comment is skipped up to its newline. Without a newline the file ends
                    // there.
                    i = s.indexOf('\n', i);
                    if (i < 0) break;
                } else if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                    i = s.indexOf("*/", i + 2) + 1;
                } else if (c == '"' || c == '\'') {
                    // A literal runs to the next matching quote. The character after a backslash
                    // is skipped, so escaped quotes don't end the literal.
                    for (i++; i < s.length() && s.charAt(i) != c; i++) {
                        if (s.charAt(i) == '\\') i++; // an escape: \n, \t, \", \' ... (no glyph needed)
                        else set.add(s.charAt(i));
                    }
                }
            }
        }
        return set;
    }

    static String unicodeEscapes(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                // With the loop's own i++, this skips all six characters of the escape.
                i += 5;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }
}
