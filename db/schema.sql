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

-- ext01
-- ※ camera・rt_alarm_matching_info・rt_alarm_history（ext05）、notification_destination_info・human（srh）、
--   licence・tmp_receive_info（ext04）は他サービスと共用。main に入った定義と突き合わせ、ここからは外す。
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

-- ライセンス（EXT01033/035）: license_key, 有効期限、有効チャンネル数（license状況管理）
CREATE TABLE licence (
    seq                         integer      PRIMARY KEY,
    license_key                 varchar(64)  NOT NULL,
    expiration_date             varchar(10),
    channel_number              integer,
    create_datetime             timestamp(3) DEFAULT now(),
    update_datetime             timestamp(3) DEFAULT now()
);

-- 受信一時情報（ext04 が登録、ext01 の EXT01055-057/060 が整理）
CREATE TABLE tmp_receive_info (
    camera_id                   bigint       NOT NULL,
    sensor_kind                 varchar(8),
    send_time                   timestamp(3) NOT NULL,
    content_number              smallint     NOT NULL,
    human_count_id              smallint     NOT NULL,
    start_time                  timestamp(3),
    bs_face_frame_info          varchar(64),
    bs_send_premise             varchar(8),
    area_id                     smallint     NOT NULL,
    thumbnail_file_path         varchar(512),
    invalid_flag                char(1)      DEFAULT '0',
    db_regist_time              varchar(32),
    camera_receive_time         bigint,
    preprocess_time             bigint,
    correction_flag             char(1),
    bs_chase_time               integer,
    create_datetime             timestamp(3) DEFAULT now(),
    PRIMARY KEY (camera_id, send_time, content_number, human_count_id, area_id)
);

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

CREATE TABLE age_and_sex_statistical_info (
    camera_id                   bigint       NOT NULL,
    statistical_datetime        timestamp(0) NOT NULL,
    sex                         integer      NOT NULL,
    age_group                   integer      NOT NULL,
    count                       integer      NOT NULL,
    create_datetime             timestamp(3) DEFAULT now(),
    update_datetime             timestamp(3) DEFAULT now(),
    PRIMARY KEY (camera_id, statistical_datetime, sex, age_group)
);

-- EXT01032: 明細を集計に足し込み、足し込んだ明細を消す（集計は1時間・10歳刻み）
CREATE FUNCTION ext01_aggregate_age_and_sex() RETURNS integer AS $$
DECLARE
    n integer;
BEGIN
    WITH moved AS (
        DELETE FROM age_and_sex_statistical_info_detail RETURNING camera_id, send_time, sex, age
    ), grouped AS (
        SELECT camera_id, date_trunc('hour', send_time) AS statistical_datetime, sex, (age / 10) * 10 AS age_group,
               count(*) AS cnt
        FROM moved GROUP BY 1, 2, 3, 4
    )
    INSERT INTO age_and_sex_statistical_info AS s (camera_id, statistical_datetime, sex, age_group, count)
    SELECT camera_id, statistical_datetime, sex, age_group, cnt FROM grouped
    ON CONFLICT (camera_id, statistical_datetime, sex, age_group)
    DO UPDATE SET count = s.count + EXCLUDED.count, update_datetime = now();
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN n;
END;
$$ LANGUAGE plpgsql;
