package Model;

public class ClassMedicine {
    /**
     * Generic medicine names suggested while the name is typed, ア行 to サ行 in 50-on order.
     * RegistMedicineNameActivity lists them before ClassMedicine2.
     */
    public static String[] text={
            "アジスロマイシン",
            "アスピリン",
            "アセトアミノフェン",
            "アトルバスタチン",
            "アムロジピン",
            "アモキシシリン",
            "イブプロフェン",
            "エナラプリル",
            "オメプラゾール",
            "オロパタジン",
            "カルボシステイン",
            "カンデサルタン",
            "クラリスロマイシン",
            "グリメピリド",
            "クロピドグレル",
            "ジクロフェナク",
            "シタグリプチン",
            "セフジニル",
            "セレコキシブ",
            "ゾルピデム"
    };

}
