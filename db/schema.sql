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
