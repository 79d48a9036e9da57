#!/usr/bin/env bash
# 同时启动微信支付替身(https://localhost:8443)和示例应用(http://localhost:8080),互相指向;先在根目录 mvn -B install
set -e
cd "$(dirname "$0")/.."
S=$PWD/stubs
TLS="-Djava.security.properties=$S/java.security"
CP=$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
java $TLS -Djavax.net.ssl.keyStore=$S/localhost.p12 -Djavax.net.ssl.keyStorePassword=1900000109 -cp "$CP" \
    $S/com/dortavex/stubs/WxPayStub.java 8443 0123456789abcdef0123456789abcdef &
trap "kill $!" EXIT
cd example
mvn -B spring-boot:run -Dspring-boot.run.jvmArguments="$TLS -Dwxpay.domain=localhost:8443 \
-Djavax.net.ssl.trustStore=$S/localhost.p12 -Djavax.net.ssl.trustStorePassword=1900000109"
