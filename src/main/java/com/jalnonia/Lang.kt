/*
 * Looks up user-facing text by key in a fixed table of Japanese, English and French translations,
 * chosen by one mutable language code. A caller passes a key to s, which reads the table for the
 * current code, then falls back to the English text, and finally to the key itself, so a lookup
 * never throws or returns null. The two-argument s runs that same lookup and then fills
 * placeholder markers with a single value. The table is built once, when the object is first used;
 * only the language code varies at run time.
 */
package com.jalnonia

/**
 * A single shared instance, so the language code set here applies to every caller in the process
 * at once. Kotlin initializes its properties in textual order on first access, so current exists
 * before the table is built.
 */
object Lang {
    /**
     * Language code used as the inner-map key by s; it starts as "ja". A code with no texts in the
     * table, such as "de", is not rejected here: lookups simply fall through to the English text.
     * Setting it affects only later calls to s, and strings already returned stay in the old
     * language. It is a plain var with no synchronization, so a write on one thread has no
     * ordering guarantee against reads on another.
     */
    var current = "ja"

    /**
     * How the Elvis chain resolves a key: with current = "fr", "settings" yields "Paramètres".
     * With current = "de", the "de" lookup is null and the "en" lookup yields "Settings". An
     * unknown key such as "foo" misses the outer map, both safe calls give null, and "foo" itself
     * is returned, so a missing entry shows on screen as its raw key instead of failing.
     * Placeholders are not filled here: with current "ja", s("min") returns "%d分" unchanged.
     */
    fun s(key: String): String = strings[key]?.get(current) ?: strings[key]?.get("en") ?: key

    /**
     * Fills placeholders by plain text replacement rather than String.format. Because of this, arg
     * may be of any type and only its toString() text is used, with no width, precision or locale
     * formatting.
     */
    fun s(key: String, arg: Any): String {
        // Every "%d" and then every "%s" in the looked-up text is replaced with the same arg text,
        // so a template with two markers repeats one value twice. For example, s("episode", 5)
        // gives "Episode 5" when current is "en" and "第5エピソード" when it is "ja", and
        // s("connected_to", "nas") in English gives "Connected to nas". A template with no marker
        // comes back unchanged. An unknown key without markers comes back as the key itself, just
        // as in the one-argument form.
        return s(key).replace("%d", arg.toString()).replace("%s", arg.toString())
    }

    /**
     * The outer key is the text id and the inner key is a language code; the entries give "ja",
     * "en" and "fr" variants. Built with mapOf, so the map is read-only through this reference,
     * and a key written twice keeps the value of the later pair. Texts containing %d or %s need
     * the two-argument s to be filled. Some entries hold the same text for all languages, such as
     * "ok", and still go through the same lookup. Being private, the table is reachable only
     * through s.
     */
    private val strings = mapOf(
        // ── Navigation ──
        "app_name"          to mapOf("ja" to "オロス", "en" to "Oros", "fr" to "Oros"),
        "continue_watching" to mapOf("ja" to "視聴中", "en" to "Continue Watching", "fr" to "Continuer"),
        "series"            to mapOf("ja" to "シリーズ", "en" to "Series", "fr" to "Séries"),
        "movies"            to mapOf("ja" to "映画", "en" to "Movies", "fr" to "Films"),
        "books"             to mapOf("ja" to "本", "en" to "Books", "fr" to "Livres"),
        "tests"             to mapOf("ja" to "試験", "en" to "Tests", "fr" to "Examens"),
        "news"              to mapOf("ja" to "ニュース", "en" to "News", "fr" to "Actualités"),
        "podcasts"          to mapOf("ja" to "YouTube", "en" to "YouTube", "fr" to "YouTube"),
        "ai"                to mapOf("ja" to "AI", "en" to "AI", "fr" to "IA"),
        "ai_model"          to mapOf("ja" to "モデル", "en" to "Model", "fr" to "Modèle"),
        "ai_lang"           to mapOf("ja" to "説明の言語", "en" to "Explanation language", "fr" to "Langue des explications"),
        "reader_furigana"   to mapOf("ja" to "ふりがな", "en" to "Furigana", "fr" to "Furigana"),

        // ── Reader ──
        "chapters"          to mapOf("ja" to "章", "en" to "Chapters", "fr" to "Chapitres"),
        "continue_reading"  to mapOf("ja" to "続きを読む", "en" to "Continue reading", "fr" to "Reprendre la lecture"),
        "read"              to mapOf("ja" to "読む", "en" to "Read", "fr" to "Lire"),

        // ── Login ──
        "login"             to mapOf("ja" to "ログイン", "en" to "Login", "fr" to "Connexion"),
        "connect"           to mapOf("ja" to "接続", "en" to "Connect", "fr" to "Connexion"),
        "server"            to mapOf("ja" to "サーバー", "en" to "Server", "fr" to "Serveur"),
        "username"          to mapOf("ja" to "ユーザー名", "en" to "Username", "fr" to "Identifiant"),
        "password"          to mapOf("ja" to "パスワード", "en" to "Password", "fr" to "Mot de passe"),

        // ── Detail ──
        "play"              to mapOf("ja" to "▶  再生", "en" to "▶  Play", "fr" to "▶  Lecture"),
        "resume"            to mapOf("ja" to "▶  再開", "en" to "▶  Resume", "fr" to "▶  Reprendre"),
        "resume_ep"         to mapOf("ja" to "▶  第%dエピソード再開", "en" to "▶  Resume Ep. %d", "fr" to "▶  Reprendre Ép. %d"),
        "play_ep"           to mapOf("ja" to "▶  第%dエピソード再生", "en" to "▶  Play Episode %d", "fr" to "▶  Lire Épisode %d"),
        "download"          to mapOf("ja" to "↓ ダウンロード", "en" to "↓ Download", "fr" to "↓ Télécharger"),
        "episodes"          to mapOf("ja" to "%d エピソード", "en" to "%d episodes", "fr" to "%d épisodes"),
        "season"            to mapOf("ja" to "シーズン", "en" to "Season", "fr" to "Saison"),
        "episode"           to mapOf("ja" to "第%dエピソード", "en" to "Episode %d", "fr" to "Épisode %d"),
        "min"               to mapOf("ja" to "%d分", "en" to "%d min", "fr" to "%d min"),
        "jp_subs"           to mapOf("ja" to "日本語字幕", "en" to "JP subs", "fr" to "Sous-titres JP"),

        // ── States ──
        "loading"           to mapOf("ja" to "読み込み中...", "en" to "Loading...", "fr" to "Chargement..."),
        "loading_library"   to mapOf("ja" to "ライブラリを読み込み中...", "en" to "Loading library...", "fr" to "Chargement..."),
        "no_sources"        to mapOf("ja" to "ライブラリがありません — 設定でソースを追加してください",
                                     "en" to "No library yet — add a source in Settings",
                                     "fr" to "Aucune bibliothèque — ajoutez une source dans les réglages"),
        "no_connection"     to mapOf("ja" to "サーバーに接続できません", "en" to "Could not connect to server", "fr" to "Impossible de se connecter"),
        "all_fields_required" to mapOf("ja" to "すべて入力してください", "en" to "All fields required", "fr" to "Tous les champs requis"),
        "invalid_credentials" to mapOf("ja" to "認証エラー", "en" to "Invalid credentials", "fr" to "Identifiants invalides"),

        // ── Settings ──
        "settings"           to mapOf("ja" to "設定", "en" to "Settings", "fr" to "Paramètres"),
        // ── Guided content-adding ──
        "add_content"        to mapOf("ja" to "コンテンツを追加", "en" to "Add your content", "fr" to "Ajoutez vos contenus"),
        "add_where"          to mapOf("ja" to "どこから追加しますか？", "en" to "Where is your content?", "fr" to "Où sont vos contenus ?"),
        "servers_on_network" to mapOf("ja" to "ネットワーク上のサーバー", "en" to "Servers on your network", "fr" to "Serveurs du réseau"),
        "searching_network"  to mapOf("ja" to "ネットワークを検索中…", "en" to "Searching the network…", "fr" to "Recherche sur le réseau…"),
        "no_servers"         to mapOf("ja" to "サーバーが見つかりません", "en" to "No server found", "fr" to "Aucun serveur trouvé"),
        "enter_address"      to mapOf("ja" to "アドレスを入力…", "en" to "Enter an address…", "fr" to "Saisir une adresse…"),
        "search_again"       to mapOf("ja" to "もう一度検索", "en" to "Search again", "fr" to "Chercher à nouveau"),
        "shares"             to mapOf("ja" to "共有フォルダ", "en" to "Shared folders", "fr" to "Dossiers partagés"),
        "asking_server"      to mapOf("ja" to "サーバーに問い合わせ中…", "en" to "Asking the server…", "fr" to "Interrogation du serveur…"),
        "needs_login"        to mapOf("ja" to "ユーザー名とパスワードが必要です", "en" to "This server needs a user name and password", "fr" to "Ce serveur demande un identifiant et un mot de passe"),
        "sign_in"            to mapOf("ja" to "ログイン…", "en" to "Sign in…", "fr" to "Se connecter…"),
        "try_again"          to mapOf("ja" to "再試行", "en" to "Try again", "fr" to "Réessayer"),
        "reading_folder"     to mapOf("ja" to "フォルダを読み込み中…", "en" to "Reading the folder…", "fr" to "Lecture du dossier…"),
        "choose_folder"      to mapOf("ja" to "このフォルダを選ぶ", "en" to "Choose this folder", "fr" to "Choisir ce dossier"),
        "choose_folder_hint" to mapOf("ja" to "中身の種類は次の画面で選びます", "en" to "You say what is in it on the next screen", "fr" to "Vous direz ce qu'il contient à l'écran suivant"),
        "subfolders"         to mapOf("ja" to "フォルダ", "en" to "Folders", "fr" to "Dossiers"),
        "storage"            to mapOf("ja" to "ストレージ", "en" to "Storage", "fr" to "Stockage"),
        "whats_inside"       to mapOf("ja" to "このフォルダの中身は？", "en" to "What is in this folder?", "fr" to "Que contient ce dossier ?"),
        "looking_inside"     to mapOf("ja" to "フォルダの中を確認中…", "en" to "Looking inside the folder…", "fr" to "Examen du dossier…"),
        "found_series"       to mapOf("ja" to "%d シリーズ・%d 話", "en" to "%d series, %d episodes", "fr" to "%d séries, %d épisodes"),
        "found_films"        to mapOf("ja" to "%d 本の映画", "en" to "%d films", "fr" to "%d films"),
        "found_books"        to mapOf("ja" to "%d 冊", "en" to "%d books", "fr" to "%d livres"),
        "looked_failed"      to mapOf("ja" to "中を確認できませんでした", "en" to "Could not look inside", "fr" to "Impossible d'examiner le dossier"),
        "current_kind"       to mapOf("ja" to "現在", "en" to "now", "fr" to "actuel"),
        "suggested"          to mapOf("ja" to "おすすめ", "en" to "suggested", "fr" to "suggéré"),
        "adding"             to mapOf("ja" to "追加中…", "en" to "Adding…", "fr" to "Ajout…"),
        "added"              to mapOf("ja" to "追加しました", "en" to "Added", "fr" to "Ajouté"),
        "go_home"            to mapOf("ja" to "ホームへ", "en" to "Go to Home", "fr" to "Aller à l'accueil"),
        "add_more"           to mapOf("ja" to "ほかにも追加", "en" to "Add something else", "fr" to "Ajouter autre chose"),
        "back"               to mapOf("ja" to "戻る", "en" to "Back", "fr" to "Retour"),
        "server_address"     to mapOf("ja" to "サーバーのアドレス", "en" to "Server address", "fr" to "Adresse du serveur"),
        "signing_in"         to mapOf("ja" to "ログイン中…", "en" to "Signing in…", "fr" to "Connexion…"),
        "connected_to"       to mapOf("ja" to "%s に接続しました", "en" to "Connected to %s", "fr" to "Connecté à %s"),
        "need_video_permission" to mapOf("ja" to "この端末の動画を読むには許可が必要です",
                                         "en" to "Oros needs permission to read videos on this device",
                                         "fr" to "Oros a besoin d'accéder aux vidéos de l'appareil"),
        "library_sources"    to mapOf("ja" to "ライブラリのソース", "en" to "Library sources", "fr" to "Sources de la bibliothèque"),
        "your_sources"       to mapOf("ja" to "追加したソース", "en" to "Your sources", "fr" to "Vos sources"),
        "no_sources_yet"     to mapOf("ja" to "まだ何も追加されていません", "en" to "Nothing added yet", "fr" to "Rien n'est encore ajouté"),
        "on_this_device"     to mapOf("ja" to "この端末", "en" to "on this device", "fr" to "sur l'appareil"),
        "scan_again"         to mapOf("ja" to "もう一度読み込む", "en" to "Scan again", "fr" to "Analyser à nouveau"),
        "change_kind"        to mapOf("ja" to "中身の種類を変える", "en" to "Change what it contains", "fr" to "Changer son contenu"),
        "remove"             to mapOf("ja" to "削除", "en" to "Remove", "fr" to "Retirer"),
        "remove_confirm"     to mapOf("ja" to "%s を削除しますか？", "en" to "Remove %s?", "fr" to "Retirer %s ?"),
        "remove_note"        to mapOf("ja" to "ホームから消えます。ファイル自体は削除されません。", "en" to "It leaves Home. The files themselves are not touched.", "fr" to "Il quitte l'accueil. Les fichiers ne sont pas touchés."),
        "cancel"             to mapOf("ja" to "キャンセル", "en" to "Cancel", "fr" to "Annuler"),
        "removed"            to mapOf("ja" to "%s を削除しました", "en" to "Removed %s", "fr" to "%s retiré"),
        "comes_with_app"     to mapOf("ja" to "アプリに含まれています", "en" to "Comes with the app", "fr" to "Fourni avec l'application"),
        "signed_in_as"       to mapOf("ja" to "%s としてログイン中", "en" to "signed in as %s", "fr" to "connecté en tant que %s"),
        "sign_out"           to mapOf("ja" to "ログアウト", "en" to "Sign out", "fr" to "Se déconnecter"),

        "categories"         to mapOf("ja" to "カテゴリー", "en" to "Categories", "fr" to "Catégories"),
        "scanning"           to mapOf("ja" to "読み込み中", "en" to "Scanning", "fr" to "Analyse"),
        "no_videos"          to mapOf("ja" to "動画がまだありません", "en" to "No videos yet", "fr" to "Pas encore de vidéos"),
        "add_content_hint"   to mapOf("ja" to "Orosはあなたの動画と本を再生・表示します。どこから読み込みますか？", "en" to "Oros plays and reads what you bring. Where is it?", "fr" to "Oros lit ce que vous apportez. Où est-ce ?"),
        "onb_server"         to mapOf("ja" to "Oros Home Server", "en" to "Oros Home Server", "fr" to "Oros Home Server"),
        "onb_server_hint"    to mapOf("ja" to "自分のOrosサーバー", "en" to "your own Oros server", "fr" to "votre serveur Oros"),
        "onb_iptv"           to mapOf("ja" to "IPTV", "en" to "IPTV", "fr" to "IPTV"),
        "onb_iptv_hint"      to mapOf("ja" to "IPTVアカウントの映画とシリーズ", "en" to "films and series from your account", "fr" to "films et séries de votre compte"),
        "onb_folder"         to mapOf("ja" to "この端末のフォルダ", "en" to "Folder on this device", "fr" to "Dossier de l'appareil"),
        "onb_folder_hint"    to mapOf("ja" to "動画・字幕・本", "en" to "videos, subtitles, books", "fr" to "vidéos, sous-titres, livres"),
        "onb_share"          to mapOf("ja" to "共有フォルダ", "en" to "Shared folder", "fr" to "Dossier partagé"),
        "onb_share_hint"     to mapOf("ja" to "ネットワーク上のNASやPC（SMB）", "en" to "a NAS or PC on your network (SMB)", "fr" to "un NAS ou un PC du réseau (SMB)"),
        "privacy"          to mapOf("ja" to "プライバシーポリシー", "en" to "Privacy policy", "fr" to "Politique de confidentialité"),
        "credits"          to mapOf("ja" to "ライセンスとクレジット", "en" to "Licences & credits", "fr" to "Licences et crédits"),

        "version"          to mapOf("ja" to "バージョン", "en" to "Version", "fr" to "Version"),
        "check_update"     to mapOf("ja" to "アップデート確認", "en" to "Check for Update", "fr" to "Vérifier les mises à jour"),
        "offline"          to mapOf("ja" to "オフライン", "en" to "Offline", "fr" to "Hors ligne"),
        "pull_to_refresh"  to mapOf("ja" to "↓ 引っ張って更新", "en" to "↓ pull to refresh", "fr" to "↓ tirer pour rafraîchir"),
        "release_to_refresh" to mapOf("ja" to "↻ 離して更新", "en" to "↻ release to refresh", "fr" to "↻ relâcher pour rafraîchir"),
        "update_available" to mapOf("ja" to "アップデートがあります", "en" to "Update Available", "fr" to "Mise à jour disponible"),
        "update_prompt"    to mapOf("ja" to "Oros v%s が利用可能です。今すぐインストールしますか？",
                                    "en" to "Oros v%s is available. Install now?",
                                    "fr" to "Oros v%s est disponible. Installer maintenant ?"),
        "install"          to mapOf("ja" to "インストール", "en" to "Install", "fr" to "Installer"),
        "later"            to mapOf("ja" to "後で", "en" to "Later", "fr" to "Plus tard"),
        "checking_updates" to mapOf("ja" to "アップデートを確認中...", "en" to "Checking for updates...", "fr" to "Recherche de mises à jour..."),
        "up_to_date"       to mapOf("ja" to "最新です", "en" to "Up to date", "fr" to "À jour"),
        "update_failed"    to mapOf("ja" to "アップデート失敗", "en" to "Update failed", "fr" to "Échec de la mise à jour"),
        "cancelled"        to mapOf("ja" to "キャンセルしました", "en" to "Cancelled", "fr" to "Annulé"),
        "installing"       to mapOf("ja" to "インストール中...", "en" to "Installing...", "fr" to "Installation..."),
        "downloading"      to mapOf("ja" to "ダウンロード中", "en" to "Downloading", "fr" to "Téléchargement"),

        "ok"               to mapOf("ja" to "OK", "en" to "OK", "fr" to "OK"),
        "cancel"           to mapOf("ja" to "キャンセル", "en" to "Cancel", "fr" to "Annuler"),

        "display"          to mapOf("ja" to "表示", "en" to "Display", "fr" to "Affichage"),

        "eink_mode"        to mapOf("ja" to "E-Inkモード", "en" to "E-Ink mode", "fr" to "Mode E-Ink"),
        "on"               to mapOf("ja" to "オン", "en" to "ON", "fr" to "OUI"),
        "off"              to mapOf("ja" to "オフ", "en" to "OFF", "fr" to "NON"),

        "clear_cache"      to mapOf("ja" to "キャッシュを削除", "en" to "Clear local cache", "fr" to "Vider le cache"),

        "debug"            to mapOf("ja" to "デバッグ", "en" to "Debug", "fr" to "Débogage"),
        "console"          to mapOf("ja" to "コンソール", "en" to "Console", "fr" to "Console"),
        "test_anki"        to mapOf("ja" to "Ankiカードをテスト", "en" to "Test Anki card", "fr" to "Tester carte Anki"),
        "list_models"      to mapOf("ja" to "モデル一覧", "en" to "List models", "fr" to "Lister les modèles"),

        "playback"         to mapOf("ja" to "再生", "en" to "Playback", "fr" to "Lecture"),
        "hardware_decoding" to mapOf("ja" to "ハードウェアデコード", "en" to "Hardware Decoding", "fr" to "Décodage matériel"),

        "subtitles"        to mapOf("ja" to "字幕", "en" to "Subtitles", "fr" to "Sous-titres"),
        "font"             to mapOf("ja" to "フォント", "en" to "Font", "fr" to "Police"),
        "font_size"        to mapOf("ja" to "フォントサイズ", "en" to "Font Size", "fr" to "Taille"),

        "downloads"        to mapOf("ja" to "ダウンロード", "en" to "Downloads", "fr" to "Téléchargements"),
        "downloaded_episodes" to mapOf("ja" to "ダウンロード済み", "en" to "Downloaded Episodes", "fr" to "Épisodes téléchargés"),

        "about"            to mapOf("ja" to "アプリについて", "en" to "About", "fr" to "À propos"),
        "language"         to mapOf("ja" to "言語", "en" to "Language", "fr" to "Langue"),

        "deck"             to mapOf("ja" to "デッキ", "en" to "Deck", "fr" to "Paquet")
    )
}
