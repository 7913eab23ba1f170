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
