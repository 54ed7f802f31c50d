/*
 * Holds the int resource identifiers that the activities and the adapter pass to setContentView,
 * findViewById and LayoutInflater. They are grouped into one nested holder class per resource
 * kind: color, drawable, id, layout, mipmap, string, style and xml. The outer class and every
 * holder have private constructors, so they serve only as namespaces for static fields. The fields
 * are public static but not final, so they are not compile-time constants. They are read at run
 * time and cannot be used as switch case labels.
 */
package com.selrora.enviarnumeros;

public final class ResourceIds {
    /**
     * Private so that ResourceIds cannot be instantiated; only its nested classes are used.
     */
    private ResourceIds() {
    }

    /**
     * Color resource ids, accessed as ResourceIds.color followed by the field name.
     */
    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int white = 2131034887;
    }

    /**
     * Drawable resource ids, grouped the same way as the other holders.
     */
    public static final class drawable {
        private drawable() {
        }

        public static int edittext_foco = 2131165319;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
    }

    /**
     * View ids for findViewById. HistoricoActivity uses tvDataConsulta, tvConteudoHistorico and
     * btnVoltar. RegistroAdapter's row holder uses textViewNumeroRegistro, textViewApostaRegistro
     * and btnExcluir.
     */
    public static final class id {
        private id() {
        }

        public static int btnCentena = 2131230821;
        public static int btnConfigurar = 2131230822;
        public static int btnDezena = 2131230823;
        public static int btnEuroMilhoes1 = 2131230824;
        public static int btnEuroMilhoes5 = 2131230825;
        /**
         * Delete button in each row; its click is forwarded to RegistroAdapter's onExcluirClick
         * callback.
         */
        public static int btnExcluir = 2131230826;
        public static int btnGuardarConfig = 2131230827;
        public static int btnHistorico = 2131230828;
        public static int btnLimparHistorico = 2131230829;
        public static int btnSair = 2131230830;
        public static int btnSerie = 2131230831;
        public static int btnTotoloto1 = 2131230832;
        public static int btnTotoloto5 = 2131230833;
        public static int btnVoltar = 2131230834;
        public static int checkEscondeTeclas = 2131230848;
        public static int editComBola = 2131230909;
        public static int editComCentena = 2131230910;
        public static int editComDezena = 2131230911;
        public static int editEmailCliente = 2131230912;
        public static int editNomeCliente = 2131230913;
        public static int editTextApostaJogo = 2131230914;
        public static int editTextApostaTotoloto1 = 2131230915;
        public static int editTextNumeroJogo = 2131230916;
        public static int editTextNumeroTotoloto1 = 2131230917;
        public static int key_0 = 2131230979;
        public static int key_1 = 2131230980;
        public static int key_2 = 2131230981;
        public static int key_3 = 2131230982;
        public static int key_4 = 2131230983;
        public static int key_5 = 2131230984;
        public static int key_6 = 2131230985;
        public static int key_7 = 2131230986;
        public static int key_8 = 2131230987;
        public static int key_9 = 2131230988;
        public static int key_del = 2131230989;
        public static int key_gravar = 2131230990;
        public static int recyclerViewRegistros = 2131231119;
        public static int teclado_incluido = 2131231205;
        public static int textViewApostaRegistro = 2131231213;
        public static int textViewNumeroRegistro = 2131231214;
        public static int textViewTituloJogo = 2131231215;
        /**
         * Receives the styled history text, or the centered message when no records exist.
         */
        public static int tvConteudoHistorico = 2131231244;
        public static int tvDataConsulta = 2131231245;
        public static int tvDataSelecionada = 2131231246;
        public static int tvTituloHistorico = 2131231247;
        public static int tvTotalCentena = 2131231248;
        public static int tvTotalDezena = 2131231249;
        public static int tvTotalEuro1 = 2131231250;
        public static int tvTotalEuro5 = 2131231251;
        public static int tvTotalTotoloto1 = 2131231252;
        public static int tvTotalTotoloto5 = 2131231253;
        public static int viewBloqueio = 2131231261;
    }

    /**
     * Layout ids passed to setContentView and LayoutInflater.inflate.
     */
    public static final class layout {
        private layout() {
        }

        public static int activity_centena = 2131427356;
        public static int activity_configuracoes = 2131427357;
        public static int activity_dezena = 2131427358;
        public static int activity_euro_milhoes1 = 2131427359;
        public static int activity_euro_milhoes5 = 2131427360;
        /**
         * Content view set by HistoricoActivity.onCreate. It must contain tvDataConsulta,
         * tvConteudoHistorico and btnVoltar, because onCreate uses those views without handling an
         * absent one.
         */
        public static int activity_historico = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_totoloto1 = 2131427363;
        public static int activity_totoloto5 = 2131427364;
        /**
         * Row layout inflated for each ViewHolder. It must hold the three ids the ViewHolder looks
         * up, or the findViewById checks fail.
         */
        public static int item_registro = 2131427383;
        public static int meu_teclado = 2131427403;
    }

    /**
     * Launcher icon ids in the mipmap resource kind.
     */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    /**
     * String resource ids; only app_name is declared here.
     */
    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    /**
     * Style and theme resource ids.
     */
    public static final class style {
        private style() {
        }

        public static int Base_Theme_EnviarNumeros = 2131755097;
        public static int KeyStyle = 2131755299;
        public static int Theme_EnviarNumeros = 2131755561;
    }

    /**
     * XML resource ids, grouped like the other kinds.
     */
    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}
