package com.velvevik.orbit.updio;

public class UpdIO
{
    public static final String FILEEXT_UPD = "upd";
    public static final String GENERIC_FILE_VERSION_NUMBER = "7.2";

    /**
     * ENUM for decoding UPD data
     */
    public enum OutputToken
    {
        ot_right_par,      // )
        ot_left_par,       // (
        ot_real,           // 3.14159
        ot_identifier,     // abcd
        ot_eof,
        ot_pos_int_1,      // small int
        ot_pos_int_2,      // medium int
        ot_pos_int_3,      // medium int
        ot_pos_int_4,      // large int
        ot_neg_int_1,     // small negative int
        ot_neg_int_2,     // medium negative int
        ot_neg_int_3,      // medium negative int
        ot_neg_int_4,      // Large negative int
        ot_id_real_1,     // one byte code
        ot_id_real_2,     // two byte code
        ot_id_real_3,     // three byte code
        ot_id_real_4,     // four byte code
        ot_id_real_0;     // special code 0

        /**
         * Covers the eight sized integer tokens only; parentheses, identifier and eof are neither
         * int nor real.
         */
        public boolean isInt()
        {
            switch (this)
            {
                case ot_pos_int_1:
                case ot_pos_int_2:
                case ot_pos_int_3:
                case ot_pos_int_4:
                case ot_neg_int_1:
                case ot_neg_int_2:
                case ot_neg_int_3:
                case ot_neg_int_4:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The id_real codes count as reals, together with the literal ot_real.
         */
        public boolean isReal()
        {
            switch (this)
            {
                case ot_real:
                case ot_id_real_1:
                case ot_id_real_2:
                case ot_id_real_3:
                case ot_id_real_4:
                case ot_id_real_0:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * ENUM for decoding UPD data, Encore version
     */
    public enum OutputTokenEncore
    {
        ote_left_par,      // (
        ote_right_par,      // )
        ote_identifier,     // abcd
        ote_real,           // 3.14159
        ote_eof,
        ote_pos_int_1,      // small int
        ote_pos_int_2,      // medium int
        ote_pos_int_3,      // medium int
        ote_pos_int_4,      // large int
        ote_neg_int_1,     // small negative int
        ote_neg_int_2,     // medium negative int
        ote_neg_int_3,      // medium negative int
        ote_neg_int_4,      // Large negative int
        ote_id_real_1,     // one byte code
        ote_id_real_2,     // two byte code
        ote_id_real_3,     // three byte code
        ote_id_real_4,     // four byte code
        ote_id_real_0;     // special code 0
    }

}
