-- Back end のデータベース（PostgreSQL）。README の手順で database backend に流す。

-- パラメータ情報（Param_M）: 利用種別・KEY1・KEY2 → 値
CREATE TABLE parameter_info (
    use_class       smallint     NOT NULL,
    key1            varchar(64)  NOT NULL,
    key2            varchar(64)  NOT NULL,
    value           text,
    create_user     varchar(64),
    create_datetime timestamp(3) DEFAULT now(),
    update_user     varchar(64),
    update_datetime timestamp(3) DEFAULT now(),
    PRIMARY KEY (use_class, key1, key2)
);

-- ext05
-- カメラ情報（ext01・ext04・ext05・MetaStorageManager 共用）。camera_id はブローカから同期する値、シーケンスは EXT05016 で追従
CREATE TABLE camera (
    camera_id                   bigserial    PRIMARY KEY,
    guid                        varchar(64),
    mac_address                 varchar(64),
    ip_address                  varchar(64),
    port                        varchar(16),
    camera_user                 varchar(64),
    camera_password             varchar(128),
    adjust_threshold            smallint,
    channel_number              varchar(16),
    device_type                 varchar(16),
    stream_format               varchar(16),
    stream_aspect_ratio         varchar(16),
    stream_resolution           varchar(16),
    vi_camera_id                varchar(64),
    alarm_notification_terminal varchar(256),
    mail_enable                 varchar(16),
    mail_image_sending          varchar(16),
    alarm_mail_tmplate_path     varchar(512),
    dest_mail_address           varchar(512),
    area_id                     smallint,
    create_user                 varchar(64),
    create_datetime             timestamp(3) DEFAULT now(),
    update_user                 varchar(64),
    update_datetime             timestamp(3) DEFAULT now()
);

-- FR照合登録（RTアラーム照合情報。ext01・ext05 共用）
CREATE TABLE rt_alarm_matching_info (
    rt_alarm_matching_info_id   bigserial    PRIMARY KEY,
    user_id                     smallint,
    thumbnail_file_path         varchar(512),
    matching_status             smallint,
    first_name                  varchar(128),
    last_name                   varchar(128),
    age                         smallint,
    sex                         smallint,
    remarks                     text,
    delete_flg                  smallint     DEFAULT 0,
    threshold                   smallint,
    matching_list_id            varchar(64),
    right_eye_x_position        integer,
    right_eye_y_position        integer,
    left_eye_x_position         integer,
    left_eye_y_position         integer,
    center_upper_lip_x_position integer,
    center_upper_lip_y_position integer,
    face_frame_rect             varchar(64),
    img_id                      smallint,
    category                    smallint,
    extension_10                varchar(256),
    area                        varchar(256),
    unregist_threshold          smallint,
    create_user                 varchar(64),
    create_datetime             timestamp(3) DEFAULT now(),
    update_user                 varchar(64),
    update_datetime             timestamp(3) DEFAULT now()
);

-- RTアラーム履歴（釘刺し人検知履歴。ext01・ext02・ext05 共用）。alarm_id（<履歴ID>:<ノード番号>）はペアノード間の同期キー
CREATE TABLE rt_alarm_history (
    rt_alarm_history_id         bigserial    PRIMARY KEY,
    rt_alarm_matching_info_id   bigint,
    camera_id                   bigint,
    human_count_id              integer,
    thumbnail_file_path         varchar(512),
    event_timestamp             timestamp(3),
    check_key                   varchar(64),
    degree_of_similarity        numeric(6,2),
    race                        integer,
    detect_status               varchar(8),
    face_frame_rect             varchar(64),
    alarm_id                    varchar(64)  UNIQUE,
    sync_completion_flag        smallint     NOT NULL DEFAULT 0,
    create_user                 varchar(64),
    create_datetime             timestamp(3) DEFAULT now(),
    update_user                 varchar(64),
    update_datetime             timestamp(3) DEFAULT now()
);
-- srh02
-- 通知先情報: ext01（EXT01030 の RT アラーム通知先）と srh02（SRH02001 のエラー通知先）が共有する。
-- srh02 は method（メッセージ作成クラス名）のある行へ通知する: 名前に HTTP を含めば HTTP、ほかは TCP 電文。
CREATE TABLE notification_destination_info (
    seq                            integer      PRIMARY KEY,
    host                           varchar(255) NOT NULL,
    port                           integer      NOT NULL,
    method                         varchar(255),
    rt_alarm_notification_division varchar(2),
    vi_enhanced_alarm              varchar(255),
    vi_enhanced_alarm_port         varchar(8),
    vi_enhanced_alarm_ssl          varchar(2),
    vms_user                       varchar(64),
    vms_pw                         varchar(64),
    vms_keyno                      varchar(64),
    create_user                    varchar(64),
    create_datetime                timestamp(3) DEFAULT now(),
    update_user                    varchar(64),
    update_datetime                timestamp(3) DEFAULT now()
);

-- srh01
-- HUMAN テーブル（SRH01 の登録待ち行列）: ext01 が EXT01004 で登録し、srh01 が retry_count の小さい行を読む（SRH01000/008）、
-- 登録に失敗した行は SRH01002 で retry_count を上げる。
CREATE TABLE human (
    detect_id                   bigserial    PRIMARY KEY,
    camera_id                   bigint       NOT NULL,
    date_ge                     timestamp(3) NOT NULL,
    date_le                     timestamp(3) NOT NULL,
    uri                         text,
    fv                          text,
    age                         integer,
    sex                         integer,
    race                        integer,
    right_eye_x_position        integer,
    right_eye_y_position        integer,
    left_eye_x_position         integer,
    left_eye_y_position         integer,
    human_count_id              integer,
    start_time                  timestamp(3),
    bs_thumbnail_frame_info_x   varchar(16),
    bs_thumbnail_frame_info_y   varchar(16),
    bs_thumbnail_frame_info_w   varchar(16),
    bs_thumbnail_frame_info_h   varchar(16),
    center_upper_lip_x_position integer,
    center_upper_lip_y_position integer,
    face_frame_rect             varchar(64),
    is_mask_face                integer,
    bs_frame_x                  varchar(16),
    bs_frame_y                  varchar(16),
    bs_frame_w                  varchar(16),
    bs_frame_h                  varchar(16),
    is_alarm                    integer,
    is_position_center          integer,
    between_eye_pixel           integer,
    face_direct                 integer,
    retry_count                 smallint     NOT NULL DEFAULT 0,
    create_datetime             timestamp(3) DEFAULT now()
);
-- ext02
-- 日時は UTC で持つ。保持期限は「現地（UTC＋時差）の当日0時 − 保持日数」を UTC に戻した時刻。

-- 保持期限（時差, 時差, 保持日数 → UTC）
CREATE FUNCTION retention_limit(time_difference integer, time_difference_back integer, retention_days integer)
RETURNS timestamp LANGUAGE sql STABLE AS $$
    SELECT date_trunc('day', (now() AT TIME ZONE 'UTC') + make_interval(hours => time_difference))
           - make_interval(hours => time_difference_back) - make_interval(days => retention_days)
$$;

-- 日別パーティション <親>_<yyMMdd>（その日 0時〜翌日 0時）を作る（あれば何もしない）。作ったテーブル名を返す
CREATE FUNCTION add_daily_partition(parent text, day date) RETURNS text LANGUAGE plpgsql AS $$
DECLARE
    partition_name text := parent || '_' || to_char(day, 'YYMMDD');
BEGIN
    EXECUTE format('CREATE TABLE IF NOT EXISTS %I PARTITION OF %I FOR VALUES FROM (%L) TO (%L)',
                   partition_name, parent, day::timestamp, (day + 1)::timestamp);
    RETURN partition_name;
END
$$;

-- 名前が正規表現に合うテーブルと、その件数（名前順）
CREATE FUNCTION partition_row_counts(name_pattern text) RETURNS TABLE(tablename name, cnt bigint)
LANGUAGE plpgsql STABLE AS $$
BEGIN
    FOR tablename IN SELECT t.tablename FROM pg_tables t
                      WHERE t.schemaname = current_schema() AND t.tablename ~ name_pattern ORDER BY t.tablename LOOP
        EXECUTE format('SELECT count(*) FROM %I', tablename) INTO cnt;
        RETURN NEXT;
    END LOOP;
END
$$;

-- 削除待ちの釘刺し人検知サムネイル（保持期限切れで削除した履歴のサムネイル。EXT02001 が入れ、EXT02018 で消す）
CREATE TABLE rt_alarm_history_thumbnail_delete (
    thumbnail_file_path varchar(512) PRIMARY KEY,
    create_datetime     timestamp(3) DEFAULT now()
);

-- 計測遅延統計履歴情報（日時テーブル、日別パーティション measure_latency_statistical_history_<yyMMdd>）
CREATE TABLE measure_latency_statistical_history (
    camera_id        bigint       NOT NULL,
    measure_datetime timestamp(3) NOT NULL,
    latency_mills    integer      NOT NULL
) PARTITION BY RANGE (measure_datetime);

-- 計測遅延統計情報（累積テーブル: カメラ・現地日ごと。statistical_datetime は現地0時の UTC）
CREATE TABLE measure_latency_statistical_info (
    camera_id            bigint        NOT NULL,
    statistical_datetime timestamp(3)  NOT NULL,
    data_count           integer       NOT NULL,
    latency_average      numeric(12,3),
    latency_max          integer,
    update_datetime      timestamp(3)  DEFAULT now(),
    PRIMARY KEY (camera_id, statistical_datetime)
);

-- 通報者別検出結果統計集計（カメラ・時ごと、日別パーティション reporter_detection_statistical_info_<yyMMdd>）
CREATE TABLE reporter_detection_statistical_info (
    camera_id            bigint        NOT NULL,
    statistical_datetime timestamp(3)  NOT NULL,
    detection_count      integer       NOT NULL,
    latency_average      numeric(12,3),
    update_datetime      timestamp(3)  DEFAULT now(),
    PRIMARY KEY (camera_id, statistical_datetime)
) PARTITION BY RANGE (statistical_datetime);

-- 年代・性別別統計情報（集計テーブル）
CREATE TABLE age_and_sex_statistical_info (
    camera_id            bigint       NOT NULL,
    statistical_datetime timestamp(3) NOT NULL,
    sex                  smallint     NOT NULL,
    age                  smallint     NOT NULL,
    data_count           integer      NOT NULL,
    create_user          varchar(64),
    create_datetime      timestamp(3) DEFAULT now(),
    update_user          varchar(64),
    update_datetime      timestamp(3) DEFAULT now(),
    PRIMARY KEY (camera_id, statistical_datetime, sex, age)
);

-- 計測遅延統計集計（EXT02008）: 保持期限以降の計測遅延統計履歴を、累積テーブル（現地日ごと）と
-- 通報者別検出結果統計集計（時ごと、要るパーティションは作る）に集計し直し、保持期限より前の通報者別の行を消す
CREATE PROCEDURE measure_latency_statistical_aggregate(time_difference integer, time_difference_back integer,
                                                        retention_days integer)
LANGUAGE plpgsql AS $$
DECLARE
    limit_datetime timestamp := retention_limit(time_difference, time_difference_back, retention_days);
    day date;
BEGIN
    INSERT INTO measure_latency_statistical_info(camera_id, statistical_datetime, data_count, latency_average, latency_max)
    SELECT camera_id,
           date_trunc('day', measure_datetime + make_interval(hours => time_difference)) - make_interval(hours => time_difference),
           count(*), avg(latency_mills), max(latency_mills)
      FROM measure_latency_statistical_history WHERE measure_datetime >= limit_datetime GROUP BY 1, 2
    ON CONFLICT (camera_id, statistical_datetime) DO UPDATE
       SET data_count = EXCLUDED.data_count, latency_average = EXCLUDED.latency_average,
           latency_max = EXCLUDED.latency_max, update_datetime = now();

    FOR day IN SELECT DISTINCT CAST(measure_datetime AS date) FROM measure_latency_statistical_history
                WHERE measure_datetime >= limit_datetime LOOP
        PERFORM add_daily_partition('reporter_detection_statistical_info', day);
    END LOOP;
    INSERT INTO reporter_detection_statistical_info(camera_id, statistical_datetime, detection_count, latency_average)
    SELECT camera_id, date_trunc('hour', measure_datetime), count(*), avg(latency_mills)
      FROM measure_latency_statistical_history WHERE measure_datetime >= limit_datetime GROUP BY 1, 2
    ON CONFLICT (camera_id, statistical_datetime) DO UPDATE
       SET detection_count = EXCLUDED.detection_count, latency_average = EXCLUDED.latency_average, update_datetime = now();
    DELETE FROM reporter_detection_statistical_info WHERE statistical_datetime < limit_datetime;
END
$$;

-- 顔画像メタデータ（High、日別パーティション face_md_data_related_info_<yyMMdd>）。MetaStorageManager も使う
CREATE SEQUENCE face_image_face_image_id_seq;
CREATE TABLE face_md_data_related_info (
    face_image_id               bigint       NOT NULL DEFAULT nextval('face_image_face_image_id_seq'),
    object_id                   bigint,
    scene_id                    bigint,
    detect_id                   bigint,
    camera_no                   bigint,
    date_ge                     timestamp(3) NOT NULL,
    age                         integer,
    sex                         integer,
    race                        integer,
    uri                         varchar(512),
    right_eye_x_position        integer,
    right_eye_y_position        integer,
    left_eye_x_position         integer,
    left_eye_y_position         integer,
    center_upper_lip_x_position integer,
    center_upper_lip_y_position integer,
    face_frame_rect             varchar(64),
    fv                          bytea,
    mddb_instance_id            integer,
    mddb_id                     bigint,
    create_datetime             timestamp(3) DEFAULT now(),
    PRIMARY KEY (face_image_id, date_ge)
) PARTITION BY RANGE (date_ge);

-- 顔画像メタデータ（Low: 先頭256バイトの特徴量、日別パーティション face_md_data_related_info_low_<yyMMdd>）
CREATE TABLE face_md_data_related_info_low (
    face_image_id   bigint       NOT NULL,
    camera_no       bigint,
    date_ge         timestamp(3) NOT NULL,
    fv              bytea,
    create_datetime timestamp(3) DEFAULT now(),
    PRIMARY KEY (face_image_id, date_ge)
) PARTITION BY RANGE (date_ge);

-- MDDB情報（mddb_type 1: MDDBインスタンス、0: RDB検索用のコアのみ）。MetaStorageManager も使う
CREATE TABLE mddb_info (
    mddb_instance_id integer      NOT NULL,
    mddb_type        smallint     NOT NULL DEFAULT 1,
    mddb_id          integer,
    mddb_path        varchar(512),
    config_file_path varchar(512),
    core_file_path   varchar(512),
    fv_model_path    varchar(512),
    core_version     varchar(64),
    data_count       bigint,
    to_data_id_mem   bigint,
    create_datetime  timestamp(3) DEFAULT now(),
    update_datetime  timestamp(3) DEFAULT now(),
    PRIMARY KEY (mddb_type, mddb_instance_id)
);
-- face engine score
-- fv_score(a, b): similarity 0..1 of two face feature vectors in the face engine stand-in's format. It
-- mirrors the Java score FaceEngineCore.score (stubs/src/main/java/com/zennolor/psn/ffss/jni/FaceEngineCore.java),
-- so the database and the MDDB rank alike: over the first n = min(length(a), length(b)) bytes, with
-- x = byte - 128, (1 + sum(xa*xb) / sqrt(sum(xa*xa) * sum(xb*xb))) / 2, clipped to 0..1, and 0 when n is 0
-- or a sum of squares is 0. A 256-byte low descriptor can be scored against a full vector.
CREATE FUNCTION fv_score(a bytea, b bytea) RETURNS double precision
LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$
    SELECT CASE WHEN s.na = 0 OR s.nb = 0 THEN 0
                ELSE greatest(0, least(1, (1 + s.dot::float8 / sqrt(s.na::float8 * s.nb::float8)) / 2)) END
    FROM (SELECT coalesce(sum((get_byte(a, i) - 128) * (get_byte(b, i) - 128)), 0) AS dot,
                 coalesce(sum((get_byte(a, i) - 128) * (get_byte(a, i) - 128)), 0) AS na,
                 coalesce(sum((get_byte(b, i) - 128) * (get_byte(b, i) - 128)), 0) AS nb
          FROM generate_series(0, least(length(a), length(b)) - 1) AS i) AS s
$$;

-- ext04
-- ライセンス利用権（ext01 も使う）: license_key の8～15桁目からチャンネル数と mpr-ID を得る
CREATE TABLE license (
    seq             integer      PRIMARY KEY,
    license_key     varchar(64)  NOT NULL,
    expiration_date date,
    create_user     varchar(64),
    create_datetime timestamp(3) DEFAULT now(),
    update_user     varchar(64),
    update_datetime timestamp(3) DEFAULT now()
);

-- ライセンス状況管理（ext01 も使う）: 割り振ったライセンスのチャンネル数
CREATE TABLE license_status (
    seq             integer      PRIMARY KEY REFERENCES license (seq) ON DELETE CASCADE,
    channel_number  smallint     NOT NULL,
    update_datetime timestamp(3) DEFAULT now()
);

-- 受信一時情報（ext01 も使う）: 受信した顔1件ごと（camera_receive/save_tmp_receive_info が "0" 以外のとき）
CREATE TABLE tmp_receive_info (
    camera_id           bigint       NOT NULL,
    sensor_kind         varchar(8),
    send_time           timestamp(3) NOT NULL,
    content_number      smallint     NOT NULL,
    human_count_id      smallint     NOT NULL,
    start_time          timestamp(3),
    bs_face_frame_info  varchar(64),
    bs_send_premise     varchar(16),
    area_id             smallint     NOT NULL,
    thumbnail_file_path varchar(512),
    invalid_flag        char(1),
    db_regist_time      varchar(32),
    camera_receive_time bigint,
    preprocess_time     bigint,
    correction_flag     char(1),
    bs_chase_time       integer,
    create_datetime     timestamp(3) DEFAULT now(),
    PRIMARY KEY (camera_id, send_time, content_number, human_count_id, area_id)
);

-- ext01
-- camera・rt_alarm_matching_info・rt_alarm_history（ext05）、notification_destination_info（srh02）、human（srh01）、
-- age_and_sex_statistical_info（ext02）は上の定義を使う。license・license_status・tmp_receive_info（ext04）も上の定義を使う。

-- 顔登録ワーク（EXT01045 でマスク判定済みの顔を登録し、EXT01004 で HUMAN に移して EXT01058 で消す）
CREATE TABLE face_regist_work (
    camera_id                   bigint       NOT NULL,
    date_ge                     timestamp(3),
    date_le                     timestamp(3),
    uri                         varchar(512) NOT NULL,
    fv                          text,
    age                         integer,
    sex                         integer,
    race                        integer,
    expression                  varchar(4),
    right_eye_detection_score   integer,
    left_eye_detection_score    integer,
    race_result_score           real,
    age_score                   integer,
    sex_score                   integer,
    right_eye_x_position        integer,
    right_eye_y_position        integer,
    left_eye_x_position         integer,
    left_eye_y_position         integer,
    human_count_id              integer,
    start_time                  timestamp(3),
    bs_thumbnail_frame_info_x   varchar(16),
    bs_thumbnail_frame_info_y   varchar(16),
    bs_thumbnail_frame_info_w   varchar(16),
    bs_thumbnail_frame_info_h   varchar(16),
    center_upper_lip_x_position integer,
    center_upper_lip_y_position integer,
    face_frame_rect             varchar(64),
    bs_send_premise             varchar(8),
    bs_chase_time               integer,
    create_datetime             timestamp(3),
    area_id                     integer,
    content_number              integer,
    is_mask_face                integer,
    bs_frame_x                  varchar(16),
    bs_frame_y                  varchar(16),
    bs_frame_w                  varchar(16),
    bs_frame_h                  varchar(16),
    is_alarm                    integer,
    is_position_center          integer,
    between_eye_pixel           integer,
    face_direct                 integer
);
CREATE INDEX face_regist_work_uri ON face_regist_work (uri);

-- RT処理履歴一時更新（EXT01059 で整理、EXT01054 で全消去）
CREATE TABLE rt_process_history_tmp (
    camera_id                   bigint       NOT NULL,
    send_time                   timestamp(3) NOT NULL,
    content_number              smallint     NOT NULL,
    human_count_id              smallint     NOT NULL,
    area_id                     smallint     NOT NULL,
    create_datetime             timestamp(3) DEFAULT now()
);

-- エリア情報（detect_status "0" 未登録者検知 / "1" 登録者検知 / "2" 両方）。カメラのエリアは camera.area_id
CREATE TABLE area_info (
    area_id                     smallint     PRIMARY KEY,
    area_name                   varchar(128),
    detect_status               varchar(2)   NOT NULL DEFAULT '0'
);

-- カテゴリ（rt_alarm_matching_info.category の名称）
CREATE TABLE category (
    category                    smallint     PRIMARY KEY,
    category_name               varchar(128)
);

-- 死活監視情報（node_type "0" は対象外）
CREATE TABLE alive_monitoring_info (
    alive_monitoring_info_id    varchar(16)  PRIMARY KEY,
    node_type                   varchar(4)   NOT NULL,
    node_no                     varchar(4)   NOT NULL,
    ip_address                  varchar(64)  NOT NULL
);

-- 年齢・性別統計: 明細（EXT01005）と、EXT01032 が時間・カメラ・性別・年代ごとに集計する統計
CREATE TABLE age_and_sex_statistical_info_detail (
    detail_id                   bigserial    PRIMARY KEY,
    camera_id                   bigint       NOT NULL,
    send_time                   timestamp(3) NOT NULL,
    sex                         integer,
    age                         integer,
    create_user                 varchar(64),
    create_datetime             timestamp(3) DEFAULT now(),
    update_user                 varchar(64),
    update_datetime             timestamp(3) DEFAULT now()
);

-- EXT01032: 明細を年代・性別別統計（1時間・10歳刻み）に足し込み、足し込んだ明細を消す
CREATE FUNCTION ext01_aggregate_age_and_sex() RETURNS integer AS $$
DECLARE
    n integer;
BEGIN
    WITH moved AS (
        DELETE FROM age_and_sex_statistical_info_detail RETURNING camera_id, send_time, sex, age
    ), grouped AS (
        SELECT camera_id, date_trunc('hour', send_time) AS statistical_datetime, sex, (age / 10) * 10 AS age,
               count(*) AS cnt
        FROM moved GROUP BY 1, 2, 3, 4
    )
    INSERT INTO age_and_sex_statistical_info AS s (camera_id, statistical_datetime, sex, age, data_count, create_user,
                                                   update_user)
    SELECT camera_id, statistical_datetime, sex, age, cnt, 'system', 'system' FROM grouped
    ON CONFLICT (camera_id, statistical_datetime, sex, age)
    DO UPDATE SET data_count = s.data_count + EXCLUDED.data_count, update_datetime = now();
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN n;
END;
$$ LANGUAGE plpgsql;
