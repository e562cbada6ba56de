package com.pos.standalone.common;

/**
 * 称重（电子秤）条码纯数字解析器
 *
 * <p>条码格式（顶尖秤）：
 * <pre>
 *   [2 位前缀][N 位 PLU][M 位金额/重量][1 位校验位]
 *   其中：
 *     前缀 20-29 都表示称重码
 *     校验位 忽略不验
 * </pre>
 *
 * <p>支持四种格式：
 * <ul>
 *   <li>{@link Format#SHUANG_WU}（双五）：2+5+5+1 = 13 位，5 位 PLU，5 位重量，单位 KG</li>
 *   <li>{@link Format#SI_SI}（四四）：    2+4+4+1 = 11 位，4 位 PLU，4 位金额，单位 元</li>
 *   <li>{@link Format#WU_WU}（五五）：    2+5+5+1 = 13 位，5 位 PLU，5 位金额，单位 元</li>
 *   <li>{@link Format#LIU_WU}（六五）：   2+6+5+1 = 14 位，6 位 PLU，5 位金额，单位 元</li>
 * </ul>
 *
 * <p>解析后的 PLU 去掉前导零（"00001" → "1"）。
 */
public final class ScaleBarcodeParser {

    /** 校验位长度(1)，不参与校验 */
    private static final int CHECK_LEN      = 1;
    /** 前缀位长度(2) */
    private static final int PREFIX_LEN     = 2;
    /** 前缀范围 20-29 */
    private static final int PREFIX_MIN     = 20;
    private static final int PREFIX_MAX     = 29;

    private ScaleBarcodeParser() {}

    /** 解析后的秤码：weight 与 amount 仅其一有值 */
    public static class Result {
        /**
         * Exactly one of weightKg and amountYuan is non-null, chosen by the format's dataType.
         */
        public final String format;     // "双五" / "四四" / "五五" / "六五"
        /**
         * 条码里的原始 PLU 片段，如 {@code "00001"}。
         */
        public final String rawPlu;
        public final String plu;        // 去掉前导零（"00001" → "1"）
        public final Double weightKg;   // 重量（KG），双五 有值
        public final Double amountYuan; // 金额（元），其他格式 有值

        Result(String format, String rawPlu, String plu, Double weightKg, Double amountYuan) {
            this.format = format;
            this.rawPlu = rawPlu;
            this.plu = plu;
            this.weightKg = weightKg;
            this.amountYuan = amountYuan;
        }
    }

    /** 计价方式：按重量（双五）/ 按金额（其它三种） */
    public enum DataType {
        /** 后 N 位为重量，单位 0.001 KG */
        WEIGHT,
        /** 后 N 位为金额，单位 0.01 元 */
        AMOUNT
    }

    /** 秤码格式：决定 PLU/数据位段长度以及数据含义 */
    public enum Format {
        /** 双五：2+5+5+1 = 13 位，5 位 PLU，5 位重量（单位 KG） */
        SHUANG_WU("双五", 5, 5, DataType.WEIGHT),
        /** 四四：2+4+4+1 = 11 位，4 位 PLU，4 位金额（单位 元） */
        SI_SI    ("四四", 4, 4, DataType.AMOUNT),
        /** 五五：2+5+5+1 = 13 位，5 位 PLU，5 位金额（单位 元） */
        WU_WU    ("五五", 5, 5, DataType.AMOUNT),
        /** 六五：2+6+5+1 = 14 位，6 位 PLU，5 位金额（单位 元） */
        LIU_WU   ("六五", 6, 5, DataType.AMOUNT);

        public final String  displayName;
        public final int     pluLen;
        public final int     dataLen;
        public final DataType dataType;

        Format(String displayName, int pluLen, int dataLen, DataType dataType) {
            this.displayName = displayName;
            this.pluLen      = pluLen;
            this.dataLen     = dataLen;
            this.dataType    = dataType;
        }

        /**
         * 按枚举名（忽略大小写）或显示名查找；null/空/找不到 → null
         */
        public static Format of(String name) {
            if (name == null || name.trim().isEmpty()) return null;
            String n = name.trim();
            // The enum name is matched ignoring case, and the display name is matched exactly.
            // Both "si_si" and "四四" give SI_SI.
            for (Format f : values()) {
                if (f.name().equalsIgnoreCase(n) || f.displayName.equals(n)) return f;
            }
            return null;
        }
    }

    /**
     * 默认格式（双五）的解析入口
     * @param code 条码字符串
     * @return 解析结果（PLU / 重量 / 金额 / 格式名）
     * @throws ScaleBarcodeException 校验失败时抛出
     */
    public static Result parse(String code) {
        // Codes from a scale that uses another format will fail the length check here or be
        // misread.
        return parse(code, Format.SHUANG_WU);
    }

    /**
     * 按指定格式解析
     * <p>校验项：
     * <ol>
     *   <li>trim 后必须非空，格式必须指定</li>
     *   <li>长度必须等于 {@code 2(前缀) + format.pluLen + format.dataLen + 1(校验)}</li>
     *   <li>必须全为数字</li>
     *   <li>前缀 2 位必须在 [20, 29]</li>
     * </ol>
     * @param code 条码字符串
     * @param format 秤码格式
     * @throws ScaleBarcodeException 任一校验失败
     */
    public static Result parse(String code, Format format) {
        if (code == null || code.trim().isEmpty()) {
            throw new ScaleBarcodeException("称重条码为空");
        }
        if (format == null) {
            throw new ScaleBarcodeException("未指定秤条码格式");
        }
        String c = code.trim();

        // -- 长度校验 --
        int expectLen = PREFIX_LEN + format.pluLen + format.dataLen + CHECK_LEN;
        // The length is checked on the trimmed code before the digit check. Expected lengths are
        // 13 for 双五 and 五五, 11 for 四四, and 14 for 六五.
        if (c.length() != expectLen) {
            throw new ScaleBarcodeException("称重条码长度不符（应为 " + expectLen
                    + " 位，实际 " + c.length() + " 位）");
        }

        // -- 全数字校验 --
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (ch < '0' || ch > '9') {
                throw new ScaleBarcodeException("称重条码必须全为数字");
            }
        }

        // -- 前缀校验 --
        int prefix = Integer.parseInt(c.substring(0, PREFIX_LEN));
        if (prefix < PREFIX_MIN || prefix > PREFIX_MAX) {
            throw new ScaleBarcodeException("非顶尖秤条码（前缀 " + prefix + " 不在 20-29）");
        }

        // -- 切分字段 --
        int idx = 0;
        idx += PREFIX_LEN;                              // 跳过前缀位
        String rawPlu = c.substring(idx, idx + format.pluLen);  // 保留原始 PLU 片段
        idx += format.pluLen;
        // The final check digit is never read.
        String data = c.substring(idx, idx + format.dataLen);

        // PLU 去前导零
        String plu = normalizePlu(rawPlu);

        // -- 解析数据段 --
        Double weightKg = null, amountYuan = null;
        if (format.dataType == DataType.WEIGHT) {
            // Weight is in grams. For example, "01250" gives 1.25 kg.
            long w = Long.parseLong(data);           // 重量（克）-> KG
            weightKg = w / 1000.0;
        } else {
            // Amount is in fen. For example, "01250" gives 12.5 元. Five digits allow at most
            // 999.99, and four digits allow at most 99.99.
            long a = Long.parseLong(data);           // 4/5 位 金额（分）-> 元
            amountYuan = a / 100.0;
        }

        return new Result(format.displayName, rawPlu, plu, weightKg, amountYuan);
    }

    /**
     * PLU 去前导零。
     * null / 空串 -> null；全零 -> "0"；含非数字字符抛 IllegalArgumentException
     */
    public static String normalizePlu(String plu) {
        // A blank input returns null instead of throwing. Surrounding whitespace is trimmed before
        // the check.
        if (plu == null || plu.trim().isEmpty()) return null;
        String p = plu.trim();
        // 校验是否为数字，确保入参合法
        for (int i = 0; i < p.length(); i++) {
            char ch = p.charAt(i);
            if (ch < '0' || ch > '9') {
                throw new IllegalArgumentException("PLU 必须为数字: " + plu);
            }
        }
        // 去前导零；全零 -> "0"
        String stripped = p.replaceFirst("^0+", "");
        return stripped.isEmpty() ? "0" : stripped;
    }

    /**
     * 秤码异常
     */
    public static class ScaleBarcodeException extends RuntimeException {
        public ScaleBarcodeException(String message) { super(message); }
    }
}
