package com.inet.report.encode;

/**
 * a class to help the creation of jpeg files
 */
class JpegDct {

    private int blockSize = 8;

    /**
     * quant_tables
     */
    // [0] Luminance [1] Chrominance
    Object[] quantTables = new Object[2]; // 0=int[64], 1=int[64]

    /**
     * dct scale tables
     */
    // [0] Luminance [1] Chrominance
    private Object[] dctScaleTables = new Object[2]; // 0=double[64], 1=double[64]

    /**
     * Luminance quantization table. The values can be scaled to reflect the preferred compression quality.
     */
    private int[] quantLuma = new int[blockSize * blockSize];

    /**
     * Luminance quantization table scaled to measured freqency
     */
    private double[] dctScaleLuma = new double[blockSize * blockSize];

    /**
     * Chrominance quantization table. The values can be scaled to reflect the preferred compression quality.
     */
    private int[] quantChroma = new int[blockSize * blockSize];
    /**
     * Chrominance quantization table scaled to measured freqency
     */
    private double[] dctScaleChroma = new double[blockSize * blockSize];

    /**
     * create the tables for the given DCT quality (0-100)
     */
    JpegDct( int i_dctquality ) {
        // generate the tables for the selected quality
        initTables( i_dctquality );
    }

    /**
     * init the default quality JPEG tables
     * 
     * @param i_dctquality
     *            the new JPEG quality (0-100)
     */
    private final void initTables( int i_dctquality ) {
        // init quality factor values
        double[] aanscalefactor = {
            1.0, 1.387039845, 1.306562965, 1.175875602, 1.0, 0.785694958, 0.541196100, 0.275899379
        };

        // the luminance quality factor
        int Q = i_dctquality;
        if (Q <= 0) {
            Q = 1;
        }
        if (Q > 100) {
            Q = 100;
        }

        if (Q < 50) {
            Q = 5000 / Q;
        } else {
            Q = 200 - Q * 2;
        }

        // calculate the luminance quantization table after Converting RGB To Y'CbCr
        quantLuma[0] = 16;
        quantLuma[1] = 11;
        quantLuma[2] = 10;
        quantLuma[3] = 16;
        quantLuma[4] = 24;
        quantLuma[5] = 40;
        quantLuma[6] = 51;
        quantLuma[7] = 61;
        // 8
        quantLuma[8] = 12;
        quantLuma[9] = 12;
        quantLuma[10] = 14;
        quantLuma[11] = 19;
        quantLuma[12] = 26;
        quantLuma[13] = 58;
        quantLuma[14] = 60;
        quantLuma[15] = 55;
        // 16
        quantLuma[16] = 14;
        quantLuma[17] = 13;
        quantLuma[18] = 16;
        quantLuma[19] = 24;
        quantLuma[20] = 40;
        quantLuma[21] = 57;
        quantLuma[22] = 69;
        quantLuma[23] = 56;
        // 24
        quantLuma[24] = 14;
        quantLuma[25] = 17;
        quantLuma[26] = 22;
        quantLuma[27] = 29;
        quantLuma[28] = 51;
        quantLuma[29] = 87;
        quantLuma[30] = 80;
        quantLuma[31] = 62;
        // 32
        quantLuma[32] = 18;
        quantLuma[33] = 22;
        quantLuma[34] = 37;
        quantLuma[35] = 56;
        quantLuma[36] = 68;
        quantLuma[37] = 109;
        quantLuma[38] = 103;
        quantLuma[39] = 77;
        // 40
        quantLuma[40] = 24;
        quantLuma[41] = 35;
        quantLuma[42] = 55;
        quantLuma[43] = 64;
        quantLuma[44] = 81;
        quantLuma[45] = 104;
        quantLuma[46] = 113;
        quantLuma[47] = 92;
        // 48
        quantLuma[48] = 49;
        quantLuma[49] = 64;
        quantLuma[50] = 78;
        quantLuma[51] = 87;
        quantLuma[52] = 103;
        quantLuma[53] = 121;
        quantLuma[54] = 120;
        quantLuma[55] = 101;
        // 56
        quantLuma[56] = 72;
        quantLuma[57] = 92;
        quantLuma[58] = 95;
        quantLuma[59] = 98;
        quantLuma[60] = 112;
        quantLuma[61] = 100;
        quantLuma[62] = 103;
        quantLuma[63] = 99;
        // values between 1 and 255
        for (int i = 0; i < 64; i++) {
            int temp = (quantLuma[i] * Q + 50) / 100;
            if (temp <= 0) {
                temp = 1;
            }
            if (temp > 255) {
                temp = 255;
            }
            quantLuma[i] = temp;
        }
        // calculate the discrete DCT output + quantization table scaled Y-Luminance
        int i = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                dctScaleLuma[i] = quantLuma[i] * aanscalefactor[y] * aanscalefactor[x] * 8.0;
                dctScaleLuma[i] = 1.0 / dctScaleLuma[i];
                i++;
            }
        }

        // calculate the chrominance quantization table after Converting RGB To Y'CbCr Y'Chrominance
        quantChroma[0] = 17;
        quantChroma[1] = 18;
        quantChroma[2] = 24;
        quantChroma[3] = 47;
        quantChroma[4] = 99;
        quantChroma[5] = 99;
        quantChroma[6] = 99;
        quantChroma[7] = 99;
        // 8
        quantChroma[8] = 18;
        quantChroma[9] = 21;
        quantChroma[10] = 26;
        quantChroma[11] = 66;
        quantChroma[12] = 99;
        quantChroma[13] = 99;
        quantChroma[14] = 99;
        quantChroma[15] = 99;
        // 16
        quantChroma[16] = 24;
        quantChroma[17] = 26;
        quantChroma[18] = 56;
        quantChroma[19] = 99;
        quantChroma[20] = 99;
        quantChroma[21] = 99;
        quantChroma[22] = 99;
        quantChroma[23] = 99;
        // 24
        quantChroma[24] = 47;
        quantChroma[25] = 66;
        quantChroma[26] = 99;
        quantChroma[27] = 99;
        quantChroma[28] = 99;
        quantChroma[29] = 99;
        quantChroma[30] = 99;
        quantChroma[31] = 99;
        // 32
        quantChroma[32] = 99;
        quantChroma[33] = 99;
        quantChroma[34] = 99;
        quantChroma[35] = 99;
        quantChroma[36] = 99;
        quantChroma[37] = 99;
        quantChroma[38] = 99;
        quantChroma[39] = 99;
        // 40
        quantChroma[40] = 99;
        quantChroma[41] = 99;
        quantChroma[42] = 99;
        quantChroma[43] = 99;
        quantChroma[44] = 99;
        quantChroma[45] = 99;
        quantChroma[46] = 99;
        quantChroma[47] = 99;
        // 48
        quantChroma[48] = 99;
        quantChroma[49] = 99;
        quantChroma[50] = 99;
        quantChroma[51] = 99;
        quantChroma[52] = 99;
        quantChroma[53] = 99;
        quantChroma[54] = 99;
        quantChroma[55] = 99;
        // 56
        quantChroma[56] = 99;
        quantChroma[57] = 99;
        quantChroma[58] = 99;
        quantChroma[59] = 99;
        quantChroma[60] = 99;
        quantChroma[61] = 99;
        quantChroma[62] = 99;
        quantChroma[63] = 99;
        // values between 1 and 255
        for (int y = 0; y < 64; y++) {
            int temp = (quantChroma[y] * Q + 50) / 100;
            if (temp <= 0) {
                temp = 1;
            }
            if (temp >= 255) {
                temp = 255;
            }
            quantChroma[y] = temp;
        }

        // calculate the discrete DCT output + quantization table scaled Chrominance
        i = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                dctScaleChroma[i] = quantChroma[i] * aanscalefactor[y] * aanscalefactor[x] * 8.0;
                dctScaleChroma[i] = 1.0 / dctScaleChroma[i];
                i++;
            }
        }

        // init tables
        quantTables[0] = quantLuma;
        dctScaleTables[0] = dctScaleLuma;
        quantTables[1] = quantChroma;
        dctScaleTables[1] = dctScaleChroma;
    }

    /**
     * 8x8 forward DCT using the AAN method.
     * 
     * @param ic_8x8
     *            the 8x8 block of unsigned sample values
     * @return the unscaled DCT coefficients
     */
    final double[][] forwardDct( float[][] ic_8x8 ) {

        // create a 8x8 result array
        double[][] arr_data = new double[blockSize][blockSize];
        // important! convert the unsigned values to signed values -128 to 127
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                arr_data[y][x] = (ic_8x8[y][x] - 128.0);
            }
        }

        // first pass: process the rows
        for (int y = 0; y < 8; y++) {
            double tmp0 = arr_data[y][0] + arr_data[y][7];
            double tmp7 = arr_data[y][0] - arr_data[y][7];
            double tmp1 = arr_data[y][1] + arr_data[y][6];
            double tmp6 = arr_data[y][1] - arr_data[y][6];
            double tmp2 = arr_data[y][2] + arr_data[y][5];
            double tmp5 = arr_data[y][2] - arr_data[y][5];
            double tmp3 = arr_data[y][3] + arr_data[y][4];
            double tmp4 = arr_data[y][3] - arr_data[y][4];

            // even part
            double tmp10 = tmp0 + tmp3;
            double tmp13 = tmp0 - tmp3;
            double tmp11 = tmp1 + tmp2;
            double tmp12 = tmp1 - tmp2;
            arr_data[y][0] = tmp10 + tmp11;
            arr_data[y][4] = tmp10 - tmp11;
            double z1 = (tmp12 + tmp13) * 0.707106781;
            arr_data[y][2] = tmp13 + z1;
            arr_data[y][6] = tmp13 - z1;

            // odd part
            double odd10 = tmp4 + tmp5;
            double odd11 = tmp5 + tmp6;
            double odd12 = tmp6 + tmp7;
            double z5 = (odd10 - odd12) * 0.382683433;
            double z2 = 0.5411961 * odd10 + z5;
            double z4 = 1.306562965 * odd12 + z5;
            double z3 = odd11 * 0.707106781;
            double z11 = tmp7 + z3;
            double z13 = tmp7 - z3;
            arr_data[y][5] = z13 + z2;
            arr_data[y][3] = z13 - z2;
            arr_data[y][1] = z11 + z4;
            arr_data[y][7] = z11 - z4;
        }

        // second pass: process the columns
        for (int x = 0; x < 8; x++) {
            double tmp0 = arr_data[0][x] + arr_data[7][x];
            double tmp7 = arr_data[0][x] - arr_data[7][x];
            double tmp1 = arr_data[1][x] + arr_data[6][x];
            double tmp6 = arr_data[1][x] - arr_data[6][x];
            double tmp2 = arr_data[2][x] + arr_data[5][x];
            double tmp5 = arr_data[2][x] - arr_data[5][x];
            double tmp3 = arr_data[3][x] + arr_data[4][x];
            double tmp4 = arr_data[3][x] - arr_data[4][x];

            // even part
            double tmp10 = tmp0 + tmp3;
            double tmp13 = tmp0 - tmp3;
            double tmp11 = tmp1 + tmp2;
            double tmp12 = tmp1 - tmp2;
            arr_data[0][x] = tmp10 + tmp11;
            arr_data[4][x] = tmp10 - tmp11;
            double z1 = (tmp12 + tmp13) * 0.707106781;
            arr_data[2][x] = tmp13 + z1;
            arr_data[6][x] = tmp13 - z1;

            // odd part
            double odd10 = tmp4 + tmp5;
            double odd11 = tmp5 + tmp6;
            double odd12 = tmp6 + tmp7;
            double z5 = (odd10 - odd12) * 0.382683433;
            double z2 = 0.5411961 * odd10 + z5;
            double z4 = 1.306562965 * odd12 + z5;
            double z3 = odd11 * 0.707106781;
            double z11 = tmp7 + z3;
            double z13 = tmp7 - z3;
            arr_data[5][x] = z13 + z2;
            arr_data[3][x] = z13 - z2;
            arr_data[1][x] = z11 + z4;
            arr_data[7][x] = z11 - z4;
        }

        return arr_data;
    }

    /**
     * Quantizing DCT Values With luminance and chrominance quantization table created in the constructor, the data can now
     * be quantized into a 1 dimentional array in row order.
     * Each of the quantization table values are multiplied with the corresponding array data value and rounded.
     * 
     * @param i_data
     *            the array of data
     * @param i_table_index
     *            the tabel index - 0 = luminance
     */
    final int[] quantize( double[][] i_data, int i_table_index ) {

        // result block
        int[] zigzag = new int[blockSize * blockSize];

        int i = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int temp = (int)(Math.round( i_data[y][x] * ((double[])dctScaleTables[i_table_index])[i] ));
                zigzag[i] = temp;
                i++;
            }

        }
        return zigzag;
    }
}
