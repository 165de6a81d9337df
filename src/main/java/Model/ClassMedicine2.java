package Model;

public class ClassMedicine2 {
    /**
     * Generic medicine names suggested while the name is typed, タ行 to ワ行 in 50-on order.
     * RegistMedicineNameActivity lists them after ClassMedicine.
     */
    public static String[] text={
            "デキストロメトルファン",
            "テルミサルタン",
            "ドンペリドン",
            "ニフェジピン",
            "ファモチジン",
            "フェキソフェナジン",
            "ブロチゾラム",
            "プレドニゾロン",
            "フロセミド",
            "ベタメタゾン",
            "メコバラミン",
            "メトホルミン",
            "モンテルカスト",
            "ラベプラゾール",
            "ランソプラゾール",
            "レバミピド",
            "レボフロキサシン",
            "ロキソプロフェン",
            "ロスバスタチン",
            "ワルファリン"
    };

}
