# Sourced by start.sh and start-cloud.sh.

# listening <port>: whether something takes connections on 127.0.0.1:<port>.
listening() {
    (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null
}

# wait_until <name> <pid file> <log> <seconds> <command ...>: waits until the command succeeds while
# the process of the pid file lives; if it stops or the time runs out, shows the log and exits 1.
wait_until() {
    local name=$1 pid=$2 log=$3 seconds=$4
    shift 4
    for _ in $(seq 1 "$seconds"); do
        if "$@"; then
            echo "$name is up (pid $(cat "$pid"))"
            return 0
        fi
        if ! kill -0 "$(cat "$pid")" 2>/dev/null; then
            echo "$name stopped; see $log" >&2
            tail -n 20 "$log" >&2 || true
            exit 1
        fi
        sleep 1
    done
    echo "$name did not start in time; see $log" >&2
    exit 1
}
