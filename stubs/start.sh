#!/usr/bin/env bash
# Starts the stand-in for the remote services as com.test.TestMain needs them: crm on 8000, cpu on 8001
# and kites on 443 over HTTPS, with a self-signed certificate for ml-lab.platform.example made here
# (stubs/target/standin.p12) and a trust store holding it (stubs/target/standin-trust.p12).
# More listeners can be given as arguments, such as gpu=8002.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -f standin.p12 standin-trust.p12 standin.cer
keytool -genkeypair -keystore standin.p12 -storepass changeit -alias kites -keyalg RSA -validity 30 \
	-dname CN=ml-lab.platform.example -ext SAN=dns:ml-lab.platform.example
keytool -exportcert -keystore standin.p12 -storepass changeit -alias kites -file standin.cer
keytool -importcert -keystore standin-trust.p12 -storepass changeit -alias kites -file standin.cer -noprompt
exec java -cp ziatalos-sdk-stubs-1.0.jar standin.StandInServer crm=8000 cpu=8001 kites=443:keystore=standin.p12 "$@"
