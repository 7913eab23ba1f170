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
