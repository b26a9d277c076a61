#!/usr/bin/env bash
# Builds the stand-in SDK and the library and runs all tests, against a local EVM node (ganache)
# that this script installs, starts on 127.0.0.1 with one funded test key, and stops afterwards.
set -euo pipefail
cd "$(dirname "$0")"

npm ci --prefix stubs/evm-node --no-audit --no-fund --loglevel=error
port=${EVM_NODE_PORT:-8545}
key=$(node -e "console.log('0x' + require('crypto').randomBytes(32).toString('hex'))")
stubs/evm-node/node_modules/.bin/ganache --logging.quiet --server.host 127.0.0.1 --server.port "$port" \
    --wallet.accounts "$key,0x3635C9ADC5DEA00000" &
node_pid=$!
trap 'kill "$node_pid" 2>/dev/null; wait "$node_pid" 2>/dev/null || true' EXIT
for _ in $(seq 60); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    kill -0 "$node_pid" 2>/dev/null || { echo "the EVM node did not start" >&2; exit 1; }
    sleep 1
done

mvn -B test -Devm.rpcUrl="http://127.0.0.1:$port" -Devm.testKey="$key"
