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
