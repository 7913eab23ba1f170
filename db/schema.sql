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

-- ext04
-- カメラ情報（ext01・ext05 も使う）: ext04 は受信プログラムの引数と rcvdat:<key> の項目に使う
CREATE TABLE camera (
    camera_id                   bigint       PRIMARY KEY,
    guid                        varchar(64),
    mac_address                 varchar(32),
    ip_address                  varchar(64),
    port                        varchar(8),
    camera_user                 varchar(64),
    camera_password             varchar(64),
    adjust_threshold            smallint,
    channel_number              smallint,
    device_type                 smallint,
    stream_format               smallint,
    stream_aspect_ratio         smallint,      -- 0: 4:3, 1: 16:9
    stream_resolution           integer,
    vi_camera_id                varchar(64),
    alarm_notification_terminal varchar(256),  -- 通知先 seq のカンマ区切り（"0" は全通知先）
    mail_enable                 varchar(8),
    mail_image_sending          varchar(8),
    alarm_mail_tmplate_path     varchar(256),
    dest_mail_address           varchar(256),
    create_user                 varchar(64),
    create_datetime             timestamp(3) DEFAULT now(),
    update_user                 varchar(64),
    update_datetime             timestamp(3) DEFAULT now()
);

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
